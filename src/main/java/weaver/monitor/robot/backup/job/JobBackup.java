/*
 * Scheduled job that zips the monitor installation directory into a timestamped archive and prunes
 * old archives. On each run, execute reloads the properties file into fields. preCheck then
 * decides whether this minute is due, checking the enable flag, the configured HH:mm, the cycle
 * since the last backup and free disk space. backup walks and zips the files. On success, the run
 * time is written back as backup.last.time before clearExpiredFile trims the archive count. The
 * fields filled by getBackupProp and the nowTime set in preCheck are shared by these steps, so the
 * order of calls in execute must be kept.
 */
package weaver.monitor.robot.backup.job;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Data;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.backup.BackupInit;
import weaver.monitor.robot.backup.utils.DiskUtil;
import weaver.monitor.robot.backup.utils.TimeUtils;
import weaver.monitor.robot.backup.utils.ZipUtils;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PropUtil;

/**
 * This Quartz cron fires at second 0 of every minute. Because preCheck requires the hour and
 * minute to equal backup.time, only the firing in that one minute of the day can pass.
 */
@AnnotationJob(jobId = "jobBackup", jobGroupId = "monitor-robot-backup", triggerId = "jobBackup",
        triggerGroupId = "monitor-robot-backup", type = ConstantSchedulerType.CRON, cron = "0 0/1 * * * ?")
public class JobBackup implements Job {


    private static Logger logger = LogManager.getLogger(BackupInit.class.getName());

    /**
     * This is the root of everything backed up; relative filter, attach and backup paths are all
     * resolved against it.
     */
    private String monitorPath = MonitroConfig.init().resinHome;

    /**
     * The file is read on every run and rewritten after a successful backup to record
     * backup.last.time; getBackupProp creates it with the defaults if it is absent.
     */
    private String backupConfig = new File(monitorPath, "app/conf/emonitor-backup.properties").getAbsolutePath();

    private static final String BACKUP_ENABLE = "backup.enable";
    private static final String BACKUP_CYCLE = "backup.cycle";
    private static final String BACKUP_TIME = "backup.time";
    private static final String BACKUP_PATH = "backup.path";
    private static final String BACKUP_FILE_NUM = "backup.file.num";
    private static final String BACKUP_FILTER_LIST = "backup.filter.list";
    private static final String BACKUP_ATTACH_LIST = "backup.attach.list";
    private static final String BACKUP_LAST_TIME = "backup.last.time";
    private static final String BACKUP_FILE_START = "E_MONITOR_ROBOT_BAK_";
    private static final String BACKUP_FILE_END = ".zip";
    private static final String E10_INSTALL_WES_MARK = "{E10WES}";
    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";


    /**
     * These are defaults for every recognised key, and getBackupProp reads only keys present here
     * from the file, so a new setting must be added here to be configurable. backup.enable "1"
     * means on, backup.file.num is how many archives to keep, and the two lists are
     * comma-separated paths relative to monitorPath.
     */
    private static final Properties BACKUP_DEFAULT_PROP = new Properties() {{
        setProperty(BACKUP_ENABLE, "1");
        setProperty(BACKUP_CYCLE, "7d");
        setProperty(BACKUP_TIME, "02:00");
        setProperty(BACKUP_PATH, "../e-monitor-robot-backup");
        setProperty(BACKUP_FILE_NUM, "1");
        setProperty(BACKUP_FILTER_LIST, "ecology,package/weaver-im-install,package/logs,logs,app/log,app/download");
        setProperty(BACKUP_ATTACH_LIST, E10_INSTALL_WES_MARK);
        setProperty(BACKUP_LAST_TIME, "");
    }};


    private Properties backupProp;
    private boolean backupEnable;
    private String backupCycle;
    private String backupTime;
    private String backupPath;
    private int backupFileNum;
    private String backupLastTime;
    private List<String> filterList;
    private List<String> attachList;

    /**
     * This timestamp of the current run is set in preCheck once the enable check passes. It names
     * the archive and becomes backup.last.time, so backup must not run before preCheck.
     */
    private String nowTime;


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
//        1 获取实时配置
        getBackupProp();
//        2 判断是否备份
        BackupStatus backupStatus = preCheck();
        // Skips are logged at debug because all but one firing per day end here.
        if (!backupStatus.success) {
            logger.debug("[运维平台备份]:{}", backupStatus);
            return;
        } else {
            logger.info("[运维平台备份]:{}", "备份预检通过，开始备份！");
        }
//        3 备份
        backupStatus = backup();
        logger.info("[运维平台备份]:{}", backupStatus);
        // Only a successful zip advances backup.last.time and prunes, so a failed attempt leaves
        // earlier archives in place and the cycle check unchanged.
        if (backupStatus.success) {
//            4 更新最后备份时间
            backupProp.setProperty(BACKUP_LAST_TIME, nowTime);
            PropUtil.writeProperties(backupConfig, backupProp);
            clearExpiredFile();
        }
    }


    /**
     * 备份
     * 1 遍历要备份的文件
     * 2 过滤
     * 3 zip文件夹,过滤文件夹
     * 4 添加需要添加的文件
     */
    private BackupStatus backup() {
        BackupStatus.BackupStatusBuilder builder = BackupStatus.builder();
        List<String> needBackupDir = new ArrayList<>();
        File monitorDirFile = new File(monitorPath);
//        遍历运维监控目录所有文件，过滤需要过滤的目录
        try (Stream<Path> paths = Files.walk(Paths.get(monitorDirFile.getAbsolutePath()))) {
            List<Path> fileNames = paths
                    .filter(item -> Files.isRegularFile(item))
                    .filter(path -> {
                        for (String filter : filterList) {
                            if (path.startsWith(filter)) {
                                return false;
                            }
                        }
                        return true;
                    })
                    .collect(Collectors.toList());
            fileNames.forEach(file -> {
                needBackupDir.add(file.toString());
            });
        } catch (IOException e) {
            // If the walk cannot be opened, the error is printed and the run continues with only
            // the attach entries.
            e.printStackTrace();
        }

//        添加特殊文件
        needBackupDir.addAll(attachList);

        File backupPathFile = new File(backupPath);
        if (!backupPathFile.exists()) {
            backupPathFile.mkdirs();
        }

//       zip文件夹
        try {
            // The archive name joins the fixed prefix, nowTime and ".zip"; clearExpiredFile later
            // recognises archives by stripping the same prefix and suffix.
            ZipUtils.packDirs(needBackupDir, new File(backupPath, BACKUP_FILE_START + nowTime + BACKUP_FILE_END));
        } catch (ZipException e) {
            // Only a ZipException fails the backup; the message is what execute logs.
            return builder.success(false).msg("备份失败，压缩文件错误").build();
        }
        return builder.success(true).msg("备份成功").build();
    }


    /**
     * 清理过期文件
     * 获取所有文件，过滤出zip备份文件
     * 判断是否超过需要保留的size
     * 如果超过，选择时间最早的删除
     */
    private void clearExpiredFile() {
        File backupPathFile = new File(backupPath);
        if (!backupPathFile.exists()) {
            backupPathFile.mkdirs();
        }
        // listFiles returns null when the path is not a listable directory, and then nothing is
        // pruned.
        File[] files = backupPathFile.listFiles();
        if (files != null) {
            List<File> backFiles = new ArrayList<>(Arrays.asList(files));
            List<File> needClearFiles = new ArrayList<>();
            backFiles = backFiles.stream()
                    .filter(file -> {
                                boolean rs = file.isFile();
                                // A file counts as an archive only if its name, with prefix and
                                // suffix removed, passes TimeUtils.isValid for the yyyy-MM-dd
                                // HH:mm:ss pattern, so other files in the backup directory are
                                // never deleted.
                                rs = rs && TimeUtils.isValid(file.getName().replace(BACKUP_FILE_START, "").replace(BACKUP_FILE_END, ""), YYYY_MM_DD_HH_MM_SS);
                                return rs;
                            }
                    )
                    .collect(Collectors.toList());
            if (backFiles.size() > backupFileNum) {
                // This sorts oldest first by the parsed timestamp; a name that fails to parse
                // compares as equal.
                backFiles.sort((o1, o2) -> {
                    String o1Time = o1.getName().replace(BACKUP_FILE_START, "").replace(BACKUP_FILE_END, "");
                    String o2Time = o2.getName().replace(BACKUP_FILE_START, "").replace(BACKUP_FILE_END, "");
                    try {
                        long o1DateTime = TimeUtils.parseDate(o1Time, YYYY_MM_DD_HH_MM_SS).getTime();
                        long o2DateTime = TimeUtils.parseDate(o2Time, YYYY_MM_DD_HH_MM_SS).getTime();
                        if (o1DateTime < o2DateTime) {
                            return -1;
                        }
                        return 1;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                });
                // Everything before the newest backupFileNum entries is deleted. For example, with
                // four archives and backup.file.num 1, subList(0, 3) removes the three oldest and
                // keeps the latest.
                needClearFiles = backFiles.subList(0, backFiles.size() - backupFileNum);
                needClearFiles.forEach(File::delete);
                // Delete results are not checked directly; any file still present afterwards is
                // reported at info level.
                needClearFiles.forEach(file -> {
                    if (file.exists()) {
                        logger.info("[运维平台备份]:清理过期备份文件({})失败!", file.getAbsolutePath());
                    }
                });
            }
        }
    }


    /**
     * 获取附加目录
     */
    private List<String> getAttachList() {
        // Each comma-separated entry is resolved against monitorPath, except the {E10WES} marker.
        // The marker expands into every entry in monitorPath's parent whose name starts with
        // "Ecology" and ends with ".wes", so monitorPath /opt/robot adds /opt/EcologyX.wes.
        // requireNonNull throws if that parent cannot be listed, which fails the whole run because
        // getBackupProp calls this method.
        List<String> temp = new ArrayList<>(Arrays.asList(backupProp.getProperty(BACKUP_ATTACH_LIST).split(",")));
        List<String> rs = new ArrayList<>();
        for (String attachPath : temp) {
            if (attachPath.equals(E10_INSTALL_WES_MARK)) {
                for (File parentFile : Objects.requireNonNull(new File(monitorPath).getParentFile().listFiles())) {
                    if (parentFile.getName().startsWith("Ecology") && parentFile.getName().endsWith(".wes")) {
                        rs.add(parentFile.getAbsolutePath());
                    }
                }
            } else {
                rs.add(new File(monitorPath, attachPath).getAbsolutePath());
            }
        }

        return rs;
    }


    /**
     * 获取过滤目录
     */
    private List<String> getFilterList() {
        // Entries become absolute paths under monitorPath to match the absolute paths produced by
        // the walk in backup; for example, "app/log" becomes /opt/robot/app/log.
        List<String> temp = new ArrayList<>(Arrays.asList(backupProp.getProperty(BACKUP_FILTER_LIST).split(",")));
        List<String> rs = new ArrayList<>();
        for (String filterPath : temp) {
            rs.add(new File(monitorPath, filterPath).getAbsolutePath());
        }
        return rs;
    }


    /**
     * 备份前的检查
     * 备份功能是否打开
     * 当前时间是否到达备份时间
     * 当前磁盘空余空间是否可以备份
     */
    private BackupStatus preCheck() {

        BackupStatus.BackupStatusBuilder builder = BackupStatus.builder();
//        判断备份是否开启
        if (!backupEnable) {
            return builder.success(false).msg("运维平台备份已关闭!").build();
        }

//        判断当前时间是否到达备份时间
        Date nowDate = new Date();
        nowTime = TimeUtils.getTimeString(nowDate);
        Calendar nowCalendar = Calendar.getInstance();
        int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = nowCalendar.get(Calendar.MINUTE);
        // Only the hour and minute of backup.time are compared, against the local clock; for
        // example, "02:00" passes only while the clock reads 02:00.
        Calendar backupTimeCalendar = TimeUtils.getCalendar(backupTime, "HH:mm");
        int backupTimeHour = backupTimeCalendar.get(Calendar.HOUR_OF_DAY);
        int backupTimeMinute = backupTimeCalendar.get(Calendar.MINUTE);

        if (nowHour != backupTimeHour || backupTimeMinute != nowMinute) {
            return builder.success(false).msg("未到备份时间").build();
        }


//        判断离上次备份是否超过周期
        if (StringUtils.isNotEmpty(backupLastTime)) {
            Date lastDate = null;
            try {
                lastDate = TimeUtils.parseDate(backupLastTime, YYYY_MM_DD_HH_MM_SS);
            } catch (ParseException e) {
                // An unparseable last time blocks every backup until the property is corrected,
                // since the value is only rewritten after a successful backup.
                return builder.success(false).msg("备份时间解析错误").build();
            }
            Long time = TimeUtils.parseTimeDiff(backupCycle, lastDate.getTime(), true);
            // Passes once the last time moved on by the cycle (for example 7d) lands on today's
            // calendar day or an earlier one.
            if (DateUtils.truncate(new Date(time), Calendar.DATE).after(nowDate)) {
                return builder.success(false).msg("未到备份周期").build();
            }
        }

//        判断磁盘空间是否充足
        return preCheckMasterDiskSpace();
    }


    /**
     * 备份盘空间检查
     */
    private BackupStatus preCheckMasterDiskSpace() {
        BackupStatus.BackupStatusBuilder statusBuilder = BackupStatus.builder();
        long monitorSize = 0, filterSize = 0, attachSize = 0;
        // Required space is the whole monitorPath size minus the filtered paths plus the attached
        // paths. For example, 10 GB total, 6 GB filtered and 1 GB attached gives 5 GB needed.
        // Paths that do not exist add nothing.
        monitorSize = FileUtils.sizeOfDirectory(new File(monitorPath));

        for (String filterPath : filterList) {
            File filterFile = new File(filterPath);
            if (filterFile.isFile()) {
                filterSize += FileUtils.sizeOf(filterFile);
            } else if (filterFile.isDirectory()) {
                filterSize += FileUtils.sizeOfDirectory(filterFile);
            }
        }

        for (String attachPath : attachList) {
            File attachFile = new File(attachPath);
            if (attachFile.isFile()) {
                attachSize += FileUtils.sizeOf(attachFile);
            } else if (attachFile.isDirectory()) {
                attachSize += FileUtils.sizeOfDirectory(attachFile);
            }
        }

        long needBackUpSize = monitorSize - filterSize + attachSize;
        // The DiskUtil figure is multiplied by 1024³ to compare in bytes with needBackUpSize; it
        // is queried with monitorPath, not backupPath.
        double freeDiskSpace = DiskUtil.getFreeDiskSpace(monitorPath) * 1024.0 * 1024.0 * 1024.0;
        if (needBackUpSize > freeDiskSpace) {
            return statusBuilder.success(false).msg("剩余磁盘空间" + freeDiskSpace + "太小，无法备份").build();
        }

        return statusBuilder.success(true).msg("预检通过").build();
    }


    /**
     * 获取最新的配置
     */
    private void getBackupProp() {
        // Every run starts from a fresh copy of the defaults, so file edits take effect at the
        // next firing and a key removed from the file falls back to its default.
        backupProp = new Properties();
        backupProp.putAll(BACKUP_DEFAULT_PROP);
        File backupConfigFile = new File(backupConfig);
        if (!backupConfigFile.exists()) {
            try {
                // A missing file is created and filled with the defaults; an IOException here
                // aborts the run as a RuntimeException.
                backupConfigFile.createNewFile();
                PropUtil.writeProperties(backupConfig, backupProp);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            Properties realProp = PropUtil.getProperties(backupConfigFile);
            // Only keys known in the defaults are copied, so unknown keys in the file are ignored
            // and are dropped when the file is rewritten after a backup.
            for (Object key : backupProp.keySet()) {
                String keyst = (String) key;
                if (realProp.getProperty(keyst) != null) {
                    backupProp.setProperty(keyst, realProp.getProperty(keyst));
                }
            }
        }
        // The derived fields are computed after the merge because they read backupProp; the path
        // lists also depend on monitorPath.
        filterList = getFilterList();
        attachList = getAttachList();
        backupPath = getBackupPath();
        // A non-numeric backup.file.num makes parseInt throw and fails the run. backup.enable must
        // be exactly "1" to enable backups.
        backupFileNum = Integer.parseInt(backupProp.getProperty(BACKUP_FILE_NUM));
        backupEnable = backupProp.getProperty(BACKUP_ENABLE).equals("1");
        backupCycle = backupProp.getProperty(BACKUP_CYCLE);
        backupTime = backupProp.getProperty(BACKUP_TIME);
        backupLastTime = backupProp.getProperty(BACKUP_LAST_TIME);
    }


    /**
     * 获取备份目录的绝对路径
     */
    private String getBackupPath() {
        File backupFile = new File(monitorPath);
        // An absolute path is taken as it is. Otherwise it splits on "/" and steps up one level
        // for each "..": with monitorPath /opt/robot, the default "../e-monitor-robot-backup"
        // gives /opt/e-monitor-robot-backup.
        File configured = new File(backupProp.getProperty(BACKUP_PATH));
        if (configured.isAbsolute()) {
            return configured.getAbsolutePath();
        }
        for (String grad : backupProp.getProperty(BACKUP_PATH).split("/")) {
            if (grad.equals("..")) {
                backupFile = backupFile.getParentFile();
            } else {
                backupFile = new File(backupFile.getAbsolutePath(), grad);
            }
        }
        return backupFile.getAbsolutePath();
    }

    @Data
    @Builder
    private static class BackupStatus {
        private boolean success;
        private String msg;
    }
}
