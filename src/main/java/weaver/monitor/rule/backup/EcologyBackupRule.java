/*
 * Backs up service folders and Nacos configuration into a directory on one chosen backup machine
 * on each scheduled run. process takes a lock file kept beside the settings file, checks the
 * switch and the time window, creates a taskId, prunes old archive batches to fit a size cap,
 * backs up configuration, and then archives the services on a pool of five threads. Archives are
 * built in a temp folder named after the taskId and then moved into per-service folders. When the
 * backup machine is not the master monitor, HTTP calls to agents compress, download, upload, move
 * and clean files, and every step records progress by taskId.
 */
package weaver.monitor.rule.backup;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.Setting;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupProcessMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupSwitchMapper;
import weaver.monitor.rule.common.systemBakup.services.SystemBakupService;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * Every method shares the instance state. The mappers supply the switch, the rule (backup ip, path
 * and machine id) and the process table, and taskId ties a run's temp folder and progress rows
 * together. process is the only public method.
 */
public class EcologyBackupRule extends CronScheduledExecutableTemplate {

    /**
     * queryRule is called again inside several methods rather than being passed down, so each of
     * them sees the rule as read at that moment.
     */
    SystemBakupSwitchMapper systemBakupSwitchMapper = new SystemBakupSwitchMapper();
    SystemBakupRuleMapper systemBakupRuleMapper = new SystemBakupRuleMapper();
    SystemBakupProcessMapper systemBakupProcessMapper = new SystemBakupProcessMapper();
    SystemBakupService systemBakupService = new SystemBakupService();

    /**
     * Stays empty until a run passes the switch and time checks, then gets a fresh UUID on each
     * run. The per-task temp folder name and every progress row come from it. Pool threads read it
     * after submit, which makes the write in process visible to them. emergencyCleanupTempFiles
     * does nothing while it is blank.
     */
    String taskId = "";

    // 全局锁文件路径
    private static final String BACKUP_LOCK_FILE = ConfigPath.ECOLOGY_BACKUP_PATH + "_backup.lock";

    // 锁超时时间（5小时）
    private static final long BACKUP_TIMEOUT_MS = 5 * 60 * 60 * 1000L;

    List<String> excludeFolders = Arrays.asList(
            "log",
            "logs",
            "temp",
            "versionupgrade",
            "commondb",
            "sqlupgrade",
            "data",
            "languagepack");

    /**
     * The steps run in a fixed order: lock, switch, time window, taskId, space cleanup, service
     * pre-check, configuration backup, service backup, lastBackupTime. The inner finally releases
     * the lock on every exit, including the early returns for a disabled switch or a closed time
     * window. An exception that escapes the inner block reaches the outer catch only after that
     * release, so the later releaseBackupLock call there finds no file.
     */
    public void process() {

        try {
            // 全局唯一性检查
            if (!acquireBackupLock()) {
                // The lock is not released here. The lock file belongs to a run still inside its
                // timeout window, or acquisition failed, and deleting it would let a second run
                // start.
                return; // 获取不到锁，直接返回
            }

            try {
                SystemBakupSwtich systemBakupSwtich = systemBakupSwitchMapper.querySwitch();
                String status = systemBakupSwtich.getStatus();
                // A status of "0" switches backups off. Any other value, null included, lets the
                // run continue.
                if ("0".equals(status)) {
                    return;
                }

                // The time window is checked before a taskId exists, so a run rejected here leaves
                // no progress rows and no temp folder.
                if (!systemBakupService.timeCheck()) {
                    return;
                }

                // A new id on each run keeps the temp folders of different runs apart, because
                // every temp path is ecology_backup_temp_ followed by this value.
                taskId = UUID.randomUUID().toString();

                // 在锁文件中记录taskId
                updateLockFileWithTaskId(taskId);

                LoggerUtil.writeInfoLog("Ecology Backup: 开始备份，taskId: " + taskId);

                // 查询备份规则
                SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
                String ip = systemBakupRule.getIp();
                String bakupPath = systemBakupRule.getBakupPath();
                String machineId = systemBakupRule.getMachineId();
                // The backup directory is created on the backup machine first, so the later
                // cleanup, uploads and moves have a target.
                RemoteFileUtil.createDir(machineId, bakupPath);

                // 获取最大占用磁盘空间
                String maxOccupiedSpace = StrUtil
                        .emptyToDefault(
                                SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxOccupiedSpace"),
                                "80");
                // 获取最大保留份数
                String maxRetentionCount = StrUtil
                        .emptyToDefault(
                                SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxRetentionCount"),
                                "5");
                // 将GB转换为KB
                long maxOccupiedSpaceKb = Long.parseLong(maxOccupiedSpace) * 1024L * 1024L;

                // 计算服务所占空间
                SystemBakupService.ServiceSpaceInfo spaceInfo = systemBakupService.calculateServicesSpace();
                // The units meet here. maxOccupiedSpace is read in GB and multiplied by 1024
                // twice, so the default 80 becomes 83,886,080 KB. totalNeedBackupSpace is handled
                // as KB too when cleanupBackupSpaceLocal turns both into bytes. A non-numeric
                // setting makes Long.parseLong throw NumberFormatException, which ends in the
                // outer catch.
                long totalNeedBackupSpace = spaceInfo.getTotalNeedBackupSpace();
                // Cleanup runs before any new archive is written, so old batches are removed to
                // make room for the size this run is expected to need.
                cleanupBackupSpace(ip, bakupPath, maxOccupiedSpaceKb, totalNeedBackupSpace);

                // 检查可用备份的列表
                List<ServerInfo> serverInfos = null;
                try {
                    // A failed pre-check leaves serverInfos null. The configuration backup still
                    // runs, and the isEmpty test then skips the service backup.
                    serverInfos = systemBakupService.diskSpaceCheck(spaceInfo);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: preCheck failed");
                }

                try {
                    // Configuration is backed up whatever the service list holds, and a failure is
                    // only logged, so the service backup goes ahead either way.
                    backupConfiguration();
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: nacos config backup failed");
                }

                // CollUtil.isEmpty treats null and an empty list alike. A failed pre-check and a
                // pre-check that found no eligible service both skip the service backup and leave
                // lastBackupTime unchanged.
                if (!CollUtil.isEmpty(serverInfos)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 备份预检通过，开始备份");
                    try {
                        // Exceptions from backup are logged and swallowed, so lastBackupTime is
                        // still written when the service backup failed partway.
                        backup(serverInfos);
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: server backup failed");
                    }
                    String dateTimeStr = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                    // touch creates the settings file, and its folders, when it is missing, so
                    // Setting can load and store it. The lock file path is this same path with
                    // _backup.lock appended, so the two files sit side by side.
                    FileUtil.touch(ConfigPath.ECOLOGY_BACKUP_PATH);
                    Setting setting = new Setting(ConfigPath.ECOLOGY_BACKUP_PATH);
                    // This value is formatted down to the second, unlike the minute stamps in
                    // archive names.
                    setting.set("lastBackupTime", dateTimeStr);
                    setting.store(ConfigPath.ECOLOGY_BACKUP_PATH);
                    LoggerUtil.writeInfoLog("Ecology backup: 备份结束");
                } else {
                    LoggerUtil.writeInfoLog("Ecology Backup: 可备份服务为空，暂不备份");
                }
            } finally {
                // The lock is released in the finally rather than after the catch, so every early
                // return inside the try also frees it.
                releaseBackupLock();
            }
        } catch (Exception e) {
            // Only exceptions that escaped the inner block land here. The pre-check,
            // backupConfiguration and backup are caught earlier, so this covers steps such as the
            // switch and rule queries, the settings parsing, the space calculation and cleanup,
            // and the final settings write.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 备份过程中发生异常，正在执行紧急清理");

            // 紧急清理临时文件
            try {
                // Uses the current value of the taskId field to find the temp folder to delete.
                emergencyCleanupTempFiles();
            } catch (Exception cleanupException) {
                LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 紧急清理临时文件时发生异常");
            } finally {
                // 确保锁被释放
                releaseBackupLock();
            }
        }
    }

    /**
     * 异常情况下的紧急清理临时文件
     */
    private void emergencyCleanupTempFiles() {

        // The field is blank only when no run of this object has reached the UUID assignment, and
        // then there is no temp folder name to build.
        if (StringUtils.isBlank(taskId)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 紧急清理 - taskId为空，跳过清理");
            return;
        }

        try {
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            // A null rule stops the cleanup, because every path below is built from its backup
            // path.
            if (systemBakupRule == null) {
                LoggerUtil.writeInfoLog("Ecology Backup: 紧急清理 - 无法获取备份规则，跳过清理");
                return;
            }

            // The path is formatted the same way backup and backupConfiguration format it, so the
            // folder names built below match the ones those methods created.
            String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
            String machineId = systemBakupRule.getMachineId();

            // 清理当前taskId相关的临时文件夹
            String tempFolderName = "ecology_backup_temp_" + taskId;
            String tempFolderPath = bakupPath + File.separator + tempFolderName;

            // This deletes the temp folder on this machine only. Copies on the backup machine or
            // on agents are handled by cleanupTempFiles at the end.
            if (FileUtil.exist(tempFolderPath)) {
                boolean deleted = FileUtil.del(tempFolderPath);
                LoggerUtil.writeInfoLog(
                        "Ecology Backup: 紧急清理临时文件夹结果: " + (deleted ? "成功" : "失败") + " - " + tempFolderPath);
            }

            // 清理配置备份相关的临时目录
            String configTempPath = bakupPath + File.separator + "DEFAULT_GROUP";
            // backupConfiguration fills DEFAULT_GROUP from Nacos before zipping it, and an
            // interrupted run can leave the folder behind.
            if (FileUtil.exist(configTempPath)) {
                boolean deleted = FileUtil.del(configTempPath);
                LoggerUtil.writeInfoLog(
                        "Ecology Backup: 紧急清理配置临时目录结果: " + (deleted ? "成功" : "失败") + " - " + configTempPath);
            }

            // 清理配置压缩文件（可能部分完成）
            String configPath = bakupPath + File.separator + "config";
            if (FileUtil.exist(configPath)) {
                File configDir = new File(configPath);
                // The filter keeps only names carrying the current yyyyMMddHHmm stamp. A config
                // zip matches only when it was written in the same clock minute as this cleanup;
                // one stamped a minute earlier is kept.
                File[] configFiles = configDir
                        .listFiles((dir, name) -> name.startsWith("config_") && name.endsWith(".zip") && name
                                .contains(DateUtil.format(new Date(), "yyyyMMddHHmm")));

                if (configFiles != null) {
                    for (File configFile : configFiles) {
                        // 检查文件大小，如果很小可能是不完整的
                        if (configFile.length() < 1024) { // 小于1KB，可能是不完整的文件
                            // Only zips under 1024 bytes are deleted. Zips of 1024 bytes or more
                            // stay in place even when their stamp matches.
                            boolean deleted = configFile.delete();
                            LoggerUtil.writeInfoLog("Ecology Backup: 紧急清理可能不完整的配置文件结果: "
                                    + (deleted ? "成功" : "失败") + " - " + configFile.getAbsolutePath());
                        }
                    }
                }
            }
            // This also removes the local config folder when it only held copies for another
            // backup node, and asks the other nodes to delete their temp folders.
            cleanupTempFiles(machineId, bakupPath);
            LoggerUtil.writeInfoLog("Ecology Backup: 清理临时文件完成");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理过程发生异常");
        }
    }

    /**
     * Compares the free space on the backup machine with the remainingDiskSpace setting (GB,
     * default 30) and logs both figures in GB when there is not enough. The raw value from
     * getDiskSpaceByIp is multiplied by 1024 and then compared with a KB figure, so it is handled
     * as MB. For example, a raw 20,480 becomes 20,971,520 KB, which is below the 31,457,280 KB
     * needed for 30 GB, so the method logs 20GB against 30GB and returns false.
     */
    private boolean checkDiskSpace(String ip, String bakupPath) {
        // 获取磁盘剩余空间
        long availableSpace = RemoteFileUtil.getDiskSpaceByIp(ip, bakupPath);
        availableSpace = availableSpace * 1024;

        // 获取最少保留空间配置, 单位GB
        String remainingDiskSpace = StrUtil
                .emptyToDefault(
                        SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "remainingDiskSpace"),
                        "30");
        int remainingDiskSpaceCountInt = Integer.parseInt(remainingDiskSpace);
        // The first multiplication is done in int and the second in long. Integer.parseInt throws
        // on a non-numeric setting.
        long requiredSpace = remainingDiskSpaceCountInt * 1024 * 1024L; // 将GB转换为KB
        if (availableSpace < requiredSpace) {
            LoggerUtil.writeInfoLog("Ecology Backup: 可用磁盘空间不足。可用: " + availableSpace / (1024 * 1024)
                    + "GB, 需要: " + requiredSpace / (1024 * 1024) + "GB");
            return false;
        }

        return true;
    }

    /**
     * 清理备份空间
     */
    private void cleanupBackupSpace(String ip, String bakupPath, long maxOccupiedSpaceKb, long totalNeedBackupSpace) {
        // 备份节点为主控节点时本地清理，否则通知备份节点清理
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        // The rule is read again here. ip and bakupPath come from the caller, while the machine id
        // comes from this query.
        String machineId = systemBakupRule.getMachineId();
        // When the backup machine is the master monitor, the backup directory is on this machine's
        // file system and can be measured and pruned directly.
        boolean isMasterNode = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (isMasterNode) {
            cleanupBackupSpaceLocal(bakupPath, maxOccupiedSpaceKb, totalNeedBackupSpace);
        } else {
            // The agent on the backup machine gets the same three values, with the cap and the
            // expected size still in KB.
            Map<String, Object> params = new HashMap<>();
            params.put("bakupPath", bakupPath);
            params.put("maxOccupiedSpaceKb", maxOccupiedSpaceKb);
            params.put("totalNeedBackupSpace", totalNeedBackupSpace);

            // A blank reply is logged as an unreachable agent. Otherwise the status field of the
            // JSON reply decides the log message.
            String resp = HttpClient.doPostSecurity(
                    "cleanupBackupSpace",
                    "e-monitor-robot-upgrade",
                    ip,
                    params,
                    889032704,
                    24 * 3600 * 1000);

            if (StringUtils.isBlank(resp)) {
                LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "Ecology Backup: 清理备份空间失败");
                return;
            }
            JSONObject result = JSON.parseObject(resp);
            // String.valueOf makes a numeric 0 and a string "0" compare alike. A missing status
            // becomes "null" and falls into the success branch.
            String status = String.valueOf(result.get("status"));

            if ("0".equals(status)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间失败，原因: " + result.getString("message"));
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间成功");
            }
        }
    }

    /**
     * 本地清理版本
     */
    private void cleanupBackupSpaceLocal(String bakupPath, long maxOccupiedSpaceKb, long totalNeedBackupSpace) {
        // Groups the archives by the stamp in their names and sorts the stamps. Whole batches are
        // deleted only when the current directory size plus the expected new backup would exceed
        // the cap. Nothing happens when the path is missing or is not a directory.
        File backupDir = new File(bakupPath);
        if (!backupDir.exists() || !backupDir.isDirectory()) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录不存在，无需清理");
            return;
        }

        // 按时间戳统计每个服务的备份文件
        Map<String, Map<String, File>> backupGroups = identifyBackupGroups(backupDir);

        // 将键列表按照时间升序排列
        List<String> sortedTimestamps = new ArrayList<>(backupGroups.keySet());
        // 按时间升序排序（最老的在前面）
        sortedTimestamps.sort(Comparator.naturalOrder());

        // 计算最大允许占用空间(转换为字节, KB -> bytes)
        long maxOccupiedSpaceBytes = maxOccupiedSpaceKb * 1024L;

        // FileUtil.size walks the whole tree in bytes, so it also counts temp folders and any
        // files that identifyBackupGroups does not group.
        long usedSpace = FileUtil.size(backupDir);
        // totalNeedBackupSpace is in KB and is converted to bytes here. With the default 80 GB
        // cap, 70 GB already used and 15 GB expected, the sum of 85 GB is over the cap and
        // cleanupBySpace runs. With 60 GB used, the sum of 75 GB fits and nothing is deleted.
        if (usedSpace + totalNeedBackupSpace * 1024L > maxOccupiedSpaceBytes) {
            cleanupBySpace(backupDir, backupGroups, sortedTimestamps, maxOccupiedSpaceBytes, totalNeedBackupSpace * 1024L);
        }
        // The size is measured again, so the log shows the result after any deletions, in MB.
        LoggerUtil.writeInfoLog(
                "Ecology Backup: 清理备份空间成功，当前占用: " + FileUtil.size(backupDir) / (1024 * 1024) + "MB");
    }

    /**
     * 按时间戳聚合结构
     * Map<timestamp, Map<serviceName, File>>
     */
    private Map<String, Map<String, File>> identifyBackupGroups(File backupDir) {
        // Keys are stamps, and each value maps a service folder name to its archive, so one batch
        // holds the archive of every service that carries that stamp.
        Map<String, Map<String, File>> backupGroups = new HashMap<>();

        // 遍历服务目录
        File[] subDirs = backupDir.listFiles(File::isDirectory);
        // listFiles returns null when the directory cannot be read. The map then stays empty and
        // the cleanup deletes nothing.
        if (subDirs != null) {
            // Only direct subfolders are scanned, and only the files directly inside them. The
            // config folder counts as a service named config, while archives still nested in a
            // per-task temp folder are never grouped or deleted.
            for (File subDir : subDirs) {
                String serviceName = subDir.getName();

                // 遍历服务下的备份文件
                File[] backupFiles = subDir.listFiles(candidate -> candidate.isFile()
                        && (candidate.getName().endsWith(".zip") || candidate.getName().endsWith(".tar.gz")));

                if (backupFiles != null) {
                    for (File file : backupFiles) {
                        // 从文件名提取时间戳
                        String timestamp = extractTimestamp(file.getName());
                        // A name without a stamp joins no batch, so space cleanup never deletes
                        // that file.
                        if (timestamp != null) {
                            // Two archives of one service with the same stamp share one key. Only
                            // the one listed last stays in the map, and only that one can be
                            // deleted.
                            backupGroups.computeIfAbsent(timestamp, k -> new HashMap<>()).put(serviceName, file);
                        }
                    }
                }
            }
        }

        return backupGroups;
    }

    /**
     * 根据空间使用情况清理旧备份
     */
    private void cleanupBySpace(File backupDir, Map<String, Map<String, File>> backupGroups,
            List<String> sortedTimestamps, long maxOccupiedSpaceBytes, long totalNeedBackupSpace) {

        // 基于当前实际磁盘使用情况
        long usedSpace = FileUtil.size(backupDir);
        // 遍历所有备份批次
        for (int i = 0; i < sortedTimestamps.size(); i++) {
            // The test comes before each batch, so deletion stops as soon as the projected total
            // fits. Stamps in yyyyMMddHHmm form sort oldest first as strings. With batches A, B
            // and C in that order, if removing A brings used plus needed under the cap, B and C
            // are kept. If every batch is removed and the total still does not fit, the loop just
            // ends.
            if (usedSpace + totalNeedBackupSpace <= maxOccupiedSpaceBytes) {
                break;
            }

            String timestamp = sortedTimestamps.get(i);
            // The key always exists, because sortedTimestamps was built from this map's key set.
            Map<String, File> groupFiles = backupGroups.get(timestamp);
            long beforeSize = usedSpace;

            // 删除该批次的所有文件
            for (File file : groupFiles.values()) {
                // A failed deletion is only logged. The size measured after the batch reflects
                // what was really removed, so the next batch is considered if space is still
                // short.
                boolean deleted = FileUtil.del(file);

                if (deleted) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 按空间需求清理，删除文件: " + file.getAbsolutePath());
                } else {
                    LoggerUtil.writeInfoLog("Ecology Backup: 删除文件失败: " + file.getAbsolutePath());
                }
            }

            // 重新计算当前使用空间
            usedSpace = FileUtil.size(backupDir);
            // beforeSize minus the new size is the space actually freed, shown in MB using integer
            // division.
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 删除批次 %s 后，释放空间: %d MB",
                    timestamp, (beforeSize - usedSpace) / (1024 * 1024)));

            // 更新我们的映射以反映已删除的批次
            backupGroups.remove(timestamp);
        }
    }

    /**
     * 从文件名中提取时间戳
     */
    private String extractTimestamp(String fileName) {
        // 文件格式: 服务名_时间戳.后缀
        // 寻找最后一个下划线后面的内容作为时间戳
        int underscoreIndex = fileName.lastIndexOf("_");
        // A name needs an underscore after its first character, and its last dot must come after
        // that underscore.
        if (underscoreIndex > 0) {
            // 找到最后一个点的位置
            int dotIndex = fileName.lastIndexOf(".");
            // For example, svc_1234.zip gives 1234 and config_1234.zip gives 1234, so both join
            // the same batch. svc_1234.tar.gz gives 1234.tar, because the last dot is the one
            // before gz, so a .tar.gz archive forms its own batch. A name such as svc.zip, with no
            // underscore, gives null.
            if (dotIndex > underscoreIndex) {
                return fileName.substring(underscoreIndex + 1, dotIndex);
            }
        }
        return null;
    }

    /**
     * 配置文件备份
     */
    private void backupConfiguration() {
        // The rule is read again to get the backup machine's id, ip and path.
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        String machineId = systemBakupRule.getMachineId();
        String ip = systemBakupRule.getIp();
        String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
        // DEFAULT_GROUP holds the raw configuration only until it is zipped. The finally below
        // removes it whatever happens.
        String temp = bakupPath + File.separator + "DEFAULT_GROUP";
        // The stamp has minute precision, so two runs in the same minute write to the same zip
        // path.
        String configName = "config_" + DateUtil.format(new Date(), "yyyyMMddHHmm") + ".zip";
        String zipPath = bakupPath + File.separator + "config" + File.separator + configName;

        // 记录开始备份配置
        recordBackupProcess(taskId, configName, "开始备份配置", "0");

        try {
            // 创建文件夹
            FileUtil.mkdir(bakupPath + File.separator + "config");
            // Both the config folder and the temp folder are created on this machine. When the
            // backup machine is elsewhere, the zip is uploaded from here.
            FileUtil.mkdir(temp);

            try {
                // 从nacos获取配置
                recordBackupProcess(taskId, configName, "正在获取Nacos配置", "30");
                // getAllConfig writes the configuration into temp. If it throws, the zip step is
                // skipped and the outer catch is reached after the finally has run.
                NacosUtil.getAllConfig(temp);

                // 压缩配置
                recordBackupProcess(taskId, configName, "正在压缩配置文件", "60");
                try {
                    // No folder is excluded from the configuration archive. A compression failure
                    // returns early: the finally still removes the temp folder, and the outer
                    // catch is not reached.
                    compressFolder(temp, zipPath, Collections.emptyList());
                } catch (IOException e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 配置压缩失败");
                    recordBackupProcess(taskId, configName, "配置备份失败: 压缩异常 - " + e.getMessage(), "60");
                    return;
                }

                // 判断是否为主控节点
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

                // On the master monitor the zip was written straight into the final config folder,
                // so the work is done. Elsewhere it is sent to the same folder path on the backup
                // machine.
                if (!masterMonitor) {
                    // 备份到指定目录
                    recordBackupProcess(taskId, configName, "正在传输配置到备份节点", "80");
                    List<String> list = new ArrayList<>();
                    list.add(zipPath);

                    try {
                        HttpClient.postUpdateSecurity(
                                ip,
                                false,
                                bakupPath + File.separator + "config",
                                list);
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: 配置传输到备份节点失败");
                        recordBackupProcess(taskId, configName, "配置备份失败: 传输异常 - " + e.getMessage(), "80");
                        return;
                    }
                }
                // 100 is recorded only after compression and, where needed, the upload have both
                // succeeded.
                recordBackupProcess(taskId, configName, "备份完成", "100");
            } finally {
                // 无论成功失败，都必须清理配置临时目录
                try {
                    // The finally also runs after the early returns above, so the raw
                    // configuration folder is removed after a failed compression or upload too.
                    if (FileUtil.exist(temp)) {
                        boolean deleted = FileUtil.del(temp);
                        LoggerUtil.writeInfoLog(
                                "Ecology Backup: 清理配置临时目录结果: " + (deleted ? "成功" : "失败") + " - " + temp);
                    }
                } catch (Exception cleanupException) {
                    LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理配置临时目录时发生异常: " + temp);
                }
            }

        } catch (Exception e) {
            // Reached by exceptions other than the handled compression and upload failures, such
            // as folder creation or the Nacos fetch. Progress is set back to 0 and any zip at the
            // target path is deleted.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 配置备份过程出现未预期异常");
            recordBackupProcess(taskId, configName, "配置备份失败: 系统异常 - " + e.getMessage(), "0");

            // 清理可能存在的配置压缩文件
            try {
                File zipFile = new File(zipPath);
                if (zipFile.exists()) {
                    boolean deleted = zipFile.delete();
                    LoggerUtil.writeInfoLog(
                            "Ecology Backup: 异常清理配置压缩文件结果: " + (deleted ? "成功" : "失败") + " - " + zipPath);
                }
            } catch (Exception cleanupException) {
                LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理配置压缩文件时发生异常: " + zipPath);
            }
        }
    }

    /**
     * Collects every service archive in a per-task temp folder under the backup path. It works
     * locally or remotely depending on whether the backup machine is the master monitor, then
     * moves the archives into per-service folders. Per-service failures stay inside localBackup
     * and remoteBackup. Only exceptions outside them reach the catch here, which deletes the local
     * temp folder and rethrows. The finally asks cleanupTempFiles to remove temp folders on both
     * paths.
     */
    private void backup(List<ServerInfo> serverInfos) {

        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();

        String machineId = systemBakupRule.getMachineId();
        String bakupIp = systemBakupRule.getIp();
        String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());

        // When the backup machine is the master monitor, archives are written by this process
        // itself; otherwise they reach the backup machine by upload.
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        LoggerUtil.writeInfoLog("Ecology Backup: 当前备份服务数量: " + serverInfos.size());

        String tempFolderName = "ecology_backup_temp_" + taskId;
        // The later steps and both cleanup routines build the temp path from this same pattern, so
        // they agree on where the run's files live.
        String tempFolderPath = bakupPath + File.separator + tempFolderName;

        try {
            // 创建临时文件夹用于存放所有服务备份文件
            FileUtil.mkdir(tempFolderPath);

            // 备份节点为主控节点时本地备份，否则异机备份
            if (masterMonitor) {
                LoggerUtil.writeInfoLog("Ecology Backup: 开始主节点备份 path: " + tempFolderPath + " ip: " + bakupIp);
                // localBackup writes tempFolderPath/serviceName on this machine.
                localBackup(serverInfos, tempFolderPath);
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 开始异机备份 path: " + tempFolderPath + " ip: " + bakupIp);
                // remoteBackup receives the temp path as its backup path. Each service's archive
                // therefore lands in tempFolderPath/serviceName on the backup machine, and also at
                // the same path here when this machine compresses or downloads it first.
                remoteBackup(serverInfos, machineId, tempFolderPath, bakupIp);
            }

            // This is reached even when some services failed, because each failure was only
            // counted. The move step then handles whatever archives exist.
            LoggerUtil.writeInfoLog("Ecology Backup: 文件备份完成，开始移动备份文件");

            // 所有文件备份完成后，将ZIP文件移动到最终位置
            moveFilesToFinalLocation(tempFolderPath, bakupPath, machineId, bakupIp);

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 备份过程发生异常，正在清理临时文件");

            // 异常情况下也要清理临时文件夹
            try {
                // Only the local temp folder is deleted here. The finally below handles the other
                // machines.
                if (FileUtil.exist(tempFolderPath)) {
                    boolean deleted = FileUtil.del(tempFolderPath);
                    LoggerUtil.writeInfoLog(
                            "Ecology Backup: 异常清理临时文件夹结果: " + (deleted ? "成功" : "失败") + " - " + tempFolderPath);
                }
            } catch (Exception cleanupException) {
                LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理临时文件夹时发生异常: " + tempFolderPath);
            }

            // Rethrowing lets process log the failure, and process still writes lastBackupTime
            // afterwards.
            throw e;
        } finally {
            // 清理临时文件
            try {
                LoggerUtil.writeInfoLog("Ecology Backup: 开始清理临时文件");
                // Runs on both success and failure. On success it comes after the move step has
                // already emptied the temp folder on the backup machine.
                cleanupTempFiles(machineId, bakupPath);
                LoggerUtil.writeInfoLog("Ecology Backup: 成功清理临时文件");
            } catch (Exception cleanupException) {
                LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理临时文件时发生异常");
            }
        }
    }

    /**
     * 将备份文件从临时文件夹移动到最终位置
     */
    private void moveFilesToFinalLocation(String tempFolderPath, String finalPath, String machineId, String bakupIp) {
        // The choice matches the one in backup: the archives sit on this machine when it is the
        // master monitor, and on the backup machine otherwise.
        boolean isMasterNode = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        if (isMasterNode) {
            // 本机移动：直接在当前节点操作
            moveFilesLocally(tempFolderPath, finalPath);
        } else {
            // 远程移动：通过网络通信让备份服务器执行移动操作
            moveFilesRemotely(tempFolderPath, finalPath, bakupIp);
        }
    }

    /**
     * 本机移动文件
     */
    private void moveFilesLocally(String tempFolderPath, String finalPath) {
        // Each directory directly under the temp folder is taken as a service name, and its .zip
        // files are moved to finalPath/serviceName. The whole temp folder is deleted afterwards. A
        // missing temp folder means nothing was archived, and the method returns.
        Path tempFolder = Paths.get(tempFolderPath);
        if (!Files.exists(tempFolder) || !Files.isDirectory(tempFolder)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 临时文件夹不存在或不是目录: " + tempFolderPath);
            return;
        }

        try (Stream<Path> serviceFolders = Files.list(tempFolder)) {
            serviceFolders
                    .filter(Files::isDirectory)
                    .forEach(serviceFolder -> {
                        String serviceName = serviceFolder.getFileName().toString();
                        Path destinationFolder = Paths.get(finalPath, serviceName);

                        try {
                            // 确保目标服务文件夹存在
                            Files.createDirectories(destinationFolder);

                            // 移动该服务文件夹下的所有ZIP文件到目标服务文件夹
                            try (Stream<Path> zipFiles = Files.list(serviceFolder)) {
                                // The extension test ignores case. Other files stay behind and are
                                // deleted with the temp folder.
                                zipFiles
                                        .filter(path -> path.toString().toLowerCase().endsWith(".zip"))
                                        .forEach(zipFile -> {
                                            try {
                                                Path destFile = destinationFolder.resolve(zipFile.getFileName());
                                                // REPLACE_EXISTING overwrites an archive of the same
                                                // name, which happens when one service was backed up
                                                // twice in the same minute. For example,
                                                // temp/app/app_1234.zip moves to
                                                // finalPath/app/app_1234.zip.
                                                Files.move(zipFile, destFile, StandardCopyOption.REPLACE_EXISTING);
                                                LoggerUtil.writeInfoLog("Ecology Backup: 成功移动文件 "
                                                        + zipFile.getFileName() + " 到 " + destFile);
                                            } catch (IOException e) {
                                                // A failed move is logged and the other files still
                                                // move. The file left behind is deleted along with
                                                // the temp folder below.
                                                LoggerUtil.writeErrorLog(e, "Ecology Backup: 移动文件失败: " + zipFile);
                                            }
                                        });
                            }
                        } catch (IOException e) {
                            LoggerUtil.writeErrorLog(e, "Ecology Backup: 处理服务文件夹失败: " + serviceFolder);
                        }
                    });

            // 删除临时文件夹及其所有内容
            FileUtils.deleteDirectory(tempFolder.toFile());
            LoggerUtil.writeInfoLog("Ecology Backup: 成功删除临时文件夹: " + tempFolderPath);

        } catch (IOException e) {
            // Errors while listing or deleting the temp folder are only logged here, and backup
            // does not see them.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 处理临时文件夹失败: " + tempFolderPath);
        }
    }

    /**
     * 远程移动文件（通过网络通信）
     */
    private void moveFilesRemotely(String tempFolderPath, String finalPath, String bakupIp) {
        // The paths are the same strings used on this machine. The agent on the backup machine
        // performs the move there.
        Map<String, Object> params = new HashMap<>();
        params.put("tempFolderPath", tempFolderPath);
        params.put("finalPath", finalPath);

        // A blank reply is logged as an unreachable agent. A status of "0" is logged with its
        // message as a failure, and anything else as success.
        String resp = HttpClient.doPostSecurity(
                "moveFilesToFinalLocation",
                "e-monitor-robot-upgrade",
                bakupIp,
                params,
                889032704,
                24 * 3600 * 1000);

        if (StringUtils.isBlank(resp)) {
            LoggerUtil.writeErrorLog(new RuntimeException(bakupIp + "代理连通异常"),
                    "Ecology Backup: 移动文件到最终位置失败");
            return;
        }

        JSONObject result = JSON.parseObject(resp);
        String status = String.valueOf(result.get("status"));

        if ("0".equals(status)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 移动文件到最终位置失败，原因: " + result.getString("message"));
        } else {
            LoggerUtil.writeInfoLog("Ecology Backup: 成功移动文件到最终位置");
        }
    }

    /**
     * 清理其他节点上的临时文件
     */
    private void cleanupTempFiles(String backupMachineId, String bakupPath) {
        // The loop visits only the machines returned by getEnableMachineInfo.
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfo = machineInfoManager.getEnableMachineInfo();

        // The current taskId gives the same folder name that backup created for this run.
        String tempFolderName = "ecology_backup_temp_" + taskId;
        // When another machine is the backup node, the local config folder only held the copies
        // uploaded there, and is deleted next; on the backup node it is the config backup itself.
        String tempFolderPath = bakupPath + File.separator + tempFolderName;
        // 清理config临时压缩文件
        if (!machineInfoManager.isMasterMonitor(backupMachineId)) {
            FileUtil.del(bakupPath + File.separator + "config");
        }

        LoggerUtil.writeInfoLog("Ecology Backup: 待清理临时文件目录 " + tempFolderPath);

        for (MachineInfo info : machineInfo) {

            // 判断当前备份节点
            if (Objects.equals(info.getId(), backupMachineId)) {
                // The backup machine's temp folder was already emptied by the move step, so that
                // machine is passed over.
                LoggerUtil.writeInfoLog("Ecology Backup: 备份节点" + info.getIp() + "无需清理");
                continue;
            }

            // 判断是否为主控节点
            if (machineInfoManager.isMasterMonitor(info.getId())) {
                // When the master monitor is not the backup machine, its temp folder holds the
                // local compressions and downloads. It is deleted with a local call instead of an
                // agent request.
                if (!Objects.equals(info.getId(), backupMachineId)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 正在进行主节点临时文件清理 " + tempFolderPath);
                    if (FileUtil.exist(tempFolderPath)) {
                        FileUtil.del(tempFolderPath);
                    } else {
                        LoggerUtil.writeInfoLog("Ecology Backup: 临时文件夹不存在，无需清理");
                    }
                    continue;
                }
            }

            LoggerUtil.writeInfoLog("Ecology Backup: 正在进行" + info.getIp() + "节点临时文件清理");

            // 在其他节点上清理临时文件夹
            Map<String, Object> params = new HashMap<>();
            params.put("tempFolderPath", tempFolderPath);

            // Every other enabled machine gets a cleanTempFiles request with the same path, and
            // the reply is not checked. For example, with backup machine B, master M and agent A,
            // B is skipped, M deletes locally and A receives the request.
            HttpClient.doPostSecurity(
                    "cleanTempFiles",
                    "e-monitor-robot-server",
                    info.getIp(),
                    params,
                    889032704,
                    24 * 3600 * 1000);
        }
    }

    /**
     * 远程备份服务
     */
    private void remoteBackup(List<ServerInfo> serverInfos, String machineId, String bakupPath, String bakIp) {

        // 创建线程池
        ExecutorService executor = Executors.newFixedThreadPool(5);
        // Each future's index matches its ServerInfo's index, because every entry is submitted,
        // mongodb included. backupSingleService returns true for mongodb, so it counts as a
        // success here.
        List<Future<Boolean>> futures = new ArrayList<>();

        // 提交所有备份任务
        for (ServerInfo serverInfo : serverInfos) {
            // Five tasks run at once and the rest wait in the pool's queue.
            futures.add(executor.submit(() -> backupSingleService(serverInfo, machineId, bakupPath, bakIp)));
        }

        // 等待所有备份任务完成并统计结果
        int successCount = 0;
        int failCount = 0;

        for (int i = 0; i < futures.size(); i++) {
            try {
                // get blocks in submission order, so the loop ends only after the slowest task has
                // finished.
                boolean result = futures.get(i).get();
                if (result) {
                    successCount++;
                } else {
                    failCount++;
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfos.get(i).getServerName() + " 远程备份失败");
                }
            } catch (Exception e) {
                // ExecutionException and InterruptedException count as failures. Tasks normally
                // return false rather than throw, because backupSingleService catches Exception.
                failCount++;
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfos.get(i).getServerName() + " 远程备份任务执行异常");
            }
        }

        LoggerUtil.writeInfoLog("Ecology Backup: 远程备份完成。成功: " + successCount + ", 失败: " + failCount);
        // shutdown runs after every future has been read, so no task is still working, and the
        // pool threads can exit.
        executor.shutdown();
    }

    /**
     * 备份单个服务
     */
    private boolean backupSingleService(ServerInfo serverInfo,
            String machineId, String bakupPath, String bakIp) {
        // Handles one service in one of three ways, depending on where its source machine sits. On
        // the backup machine, the agent there compresses straight into bakupPath. On the master
        // monitor, the service is compressed here and uploaded. On any other machine, its agent
        // compresses, this machine downloads the archive and then uploads it. Returns true on
        // success or skip and false on any failure. mongodb is skipped and reported as success.
        if ("mongodb".equals(serverInfo.getServerName())) {
            LoggerUtil.writeInfoLog("Ecology Backup: 跳过MongoDB备份");
            return true;
        }

        String serverDir = serverInfo.getServerDir();
        // For a leveldb service the folder two levels above its directory is archived, so /a/b/c/d
        // becomes /a/b.
        if (serverInfo.getServerName().contains("leveldb")) {
            serverDir = FileUtil.getParent(serverDir, 2);
        }

        String ip = serverInfo.getMachineInfo().getIp();
        String id = serverInfo.getMachineInfo().getId();
        String realBakPath = bakupPath + File.separator + serverInfo.getServerName();
        // The stamp is taken when the task starts. Services queued behind the five running ones
        // can start in a later minute and carry a different stamp, which identifyBackupGroups then
        // treats as a separate batch.
        String serverName = serverInfo.getServerName() + "_" + DateUtil.format(new Date(), "yyyyMMddHHmm") + ".zip";

        // 记录开始备份服务
        recordBackupProcess(taskId, serverName, "开始备份", "0");

        LoggerUtil.writeInfoLog("Ecology Backup: 开始备份服务 " + serverInfo.getServerName() + " 源机器: "
                + serverInfo.getMachineInfo().getIp() + " 备份路径: " + realBakPath);

        try {

            // 判断是否为同一个节点
            if (Objects.equals(machineId, id)) {
                // machineId is the backup machine and id is the source machine. When they are
                // equal, one agent reads the source and writes the archive at realBakPath on that
                // machine.
                recordBackupProcess(taskId, serverName, "正在压缩服务文件", "20");

                Map<String, Object> params = new HashMap<>();
                params.put("serverDir", serverDir);
                params.put("serverName", serverName);
                params.put("realBakPath", realBakPath);

                String resp = HttpClient.doPostSecurity(
                        "serviceCompression",
                        "e-monitor-robot-server",
                        ip,
                        params,
                        889032704,
                        24 * 3600 * 1000);

                if (StringUtils.isBlank(resp)) {
                    LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"),
                            "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 代理连通异常", "0");
                    return false;
                }

                JSONObject result = JSON.parseObject(resp);
                // data holds either the fileNotExists marker or the archive path on the agent,
                // which the download step uses as its source. A non-string value makes the cast
                // throw, and that ends in the catch below.
                String bakInfo = (String) result.get("data");
                String status = String.valueOf(result.get("status"));

                // The marker is tested before status, so a missing source folder counts as a
                // skipped success whatever status says.
                if ("fileNotExists".equals(bakInfo)) {
                    LoggerUtil.writeInfoLog(
                            "Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                }

                if ("0".equals(status)) {
                    String errorMsg = result.getString("message");
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败，原因: " + errorMsg);
                    recordBackupProcess(taskId, serverName, "备份失败: " + errorMsg, "0");
                    return false;
                } else {
                    recordBackupProcess(taskId, serverName, "备份完成", "100");
                }
            } else {
                // 判断是否在主机节点
                if (MachineInfoManager.getInstance().isMasterMonitor(id)) {
                    // This branch covers a source on the master monitor that is not the backup
                    // machine. The source folder's existence is checked on this machine's file
                    // system.
                    if (!FileUtil.exist(serverDir)) {
                        LoggerUtil.writeInfoLog(
                                "Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                        recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                        return true;
                    }

                    recordBackupProcess(taskId, serverName, "正在压缩服务文件", "20");
                    FileUtil.mkdir(realBakPath);

                    try {
                        compressFolder(serverDir,
                                realBakPath + File.separator + serverName, excludeFolders);
                    } catch (IOException e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败");
                        recordBackupProcess(taskId, serverName, "备份失败: 压缩异常 - " + e.getMessage(), "0");
                        return false;
                    }

                    recordBackupProcess(taskId, serverName, "正在传输到备份节点", "60");
                    List<String> list = new ArrayList<>();
                    list.add(realBakPath + File.separator + serverName);

                    try {
                        // The archive is uploaded to the same path string on the backup machine.
                        // The local copy stays in the local temp folder until cleanupTempFiles.
                        HttpClient.postUpdateSecurity(
                                bakIp,
                                false,
                                realBakPath,
                                list);
                        recordBackupProcess(taskId, serverName, "备份完成", "100");
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 传输到备份节点失败");
                        recordBackupProcess(taskId, serverName, "备份失败: 传输异常 - " + e.getMessage(), "60");
                        return false;
                    }
                } else {
                    recordBackupProcess(taskId, serverName, "正在远程压缩服务文件", "20");

                    Map<String, Object> params = new HashMap<>();
                    params.put("serverDir", serverDir);
                    params.put("serverName", serverName);
                    params.put("realBakPath", realBakPath);

                    String resp = HttpClient.doPostSecurity(
                            "serviceCompression",
                            "e-monitor-robot-server",
                            ip,
                            params,
                            889032704,
                            24 * 3600 * 1000);

                    if (StringUtils.isBlank(resp)) {
                        LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"),
                                "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败");
                        recordBackupProcess(taskId, serverName, "备份失败: 代理连通异常", "0");
                        return false;
                    }

                    JSONObject result = JSON.parseObject(resp);
                    String bakInfo = (String) result.get("data");
                    String status = String.valueOf(result.get("status"));

                    if ("fileNotExists".equals(bakInfo)) {
                        LoggerUtil.writeInfoLog(
                                "Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                        recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                        return true;
                    }

                    if ("0".equals(status)) {
                        String errorMsg = result.getString("message");
                        LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败，原因: " + errorMsg);
                        recordBackupProcess(taskId, serverName, "备份失败: 压缩失败 - " + errorMsg, "20");
                        return false;
                    }

                    recordBackupProcess(taskId, serverName, "正在下载压缩文件", "40");
                    // The archive at bakInfo on the source agent is downloaded into the local temp
                    // path. Each of the two time limits is 1800 * 1000 ms, which is thirty
                    // minutes.
                    boolean status1 = HttpClient.postDownLoadSecurity(
                            ip,
                            bakInfo,
                            realBakPath + File.separator + serverName,
                            1800 * 1000,
                            1800 * 1000);

                    if (!status1) {
                        LoggerUtil.writeInfoLog("Ecology Backup: 从代理节点 " + ip + " 获取文件失败，源文件：" + bakInfo);
                        recordBackupProcess(taskId, serverName, "备份失败: 下载文件失败", "40");
                        return false;
                    }

                    recordBackupProcess(taskId, serverName, "正在上传到备份节点", "70");
                    List<String> list = new ArrayList<>();
                    list.add(realBakPath + File.separator + serverName);

                    try {
                        // The target folder equals realBakPath, so the archive lands in the backup
                        // machine's temp folder, ready for the move step.
                        HttpClient.postUpdateSecurity(
                                bakIp,
                                false,
                                bakupPath + File.separator + serverInfo.getServerName(),
                                list);
                        recordBackupProcess(taskId, serverName, "备份完成", "100");
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 上传到备份节点失败");
                        recordBackupProcess(taskId, serverName, "备份失败: 上传异常 - " + e.getMessage(), "70");
                        return false;
                    }
                }
            }

            LoggerUtil.writeInfoLog("Ecology Backup: 成功备份服务 " + serverInfo.getServerName()
                    + " 源机器: " + serverInfo.getMachineInfo().getIp() + " 备份路径: " + realBakPath);
            return true;

        } catch (Exception e) {
            // Any unexpected exception ends the task with false and progress 0 instead of reaching
            // the future.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份过程出现未预期异常");
            recordBackupProcess(taskId, serverName, "备份失败: 系统异常 - " + e.getMessage(), "0");
            return false;
        }
    }

    /**
     * 本地备份服务
     */
    private void localBackup(List<ServerInfo> serverInfos, String bakupPath) {
        // 创建线程池
        ExecutorService executor = Executors.newFixedThreadPool(5);
        // Unlike remoteBackup, mongodb is filtered out before submission, so it counts as neither
        // success nor failure. submittedServerInfos keeps its indexes aligned with futures. For
        // example, for [a, mongodb, b] the futures are for a and b, and futures.get(1) pairs with
        // b, while serverInfos.get(1) would name mongodb.
        List<Future<Boolean>> futures = new ArrayList<>();
        // 与futures一一对应的已提交服务
        List<ServerInfo> submittedServerInfos = new ArrayList<>();

        // 提交所有备份任务
        for (ServerInfo serverInfo : serverInfos) {
            if ("mongodb".equals(serverInfo.getServerName())) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过MongoDB备份");
                continue;
            }

            // Each task writes into bakupPath, which here is the per-task temp folder, under a
            // folder named after the service.
            futures.add(executor.submit(() -> backupSingleLocalService(serverInfo, bakupPath)));
            submittedServerInfos.add(serverInfo);
        }

        // 等待所有备份任务完成并统计结果
        int successCount = 0;
        int failCount = 0;

        for (int i = 0; i < futures.size(); i++) {
            try {
                // Results are read in submission order, and get blocks until each task completes.
                boolean result = futures.get(i).get();
                if (result) {
                    successCount++;
                } else {
                    failCount++;
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + submittedServerInfos.get(i).getServerName() + " 本地备份失败");
                }
            } catch (Exception e) {
                failCount++;
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + submittedServerInfos.get(i).getServerName() + " 本地备份任务执行异常");
            }
        }

        LoggerUtil.writeInfoLog("Ecology Backup: 本地备份完成。成功: " + successCount + ", 失败: " + failCount);
        // Every future has been read by now, so shutdown only lets the idle threads exit.
        executor.shutdown();
    }

    /**
     * 备份单个本地服务
     */
    private boolean backupSingleLocalService(ServerInfo serverInfo, String bakupPath) {
        // Called only from localBackup, which backup uses when the backup machine is the master
        // monitor, so every archive must end up on this machine. A source on the master monitor is
        // compressed here; any other source is compressed by its agent and downloaded. Returns
        // true on success or when the source folder is missing.
        String serverDir = serverInfo.getServerDir();
        if (serverInfo.getServerName().contains("leveldb")) {
            serverDir = FileUtil.getParent(serverDir, 2);
        }

        String ip = serverInfo.getMachineInfo().getIp();
        String id = serverInfo.getMachineInfo().getId();
        String realBakPath = bakupPath + File.separator + serverInfo.getServerName();
        // As in backupSingleService, the minute stamp is taken when the task starts.
        String serverName = serverInfo.getServerName() + "_" + DateUtil.format(new Date(), "yyyyMMddHHmm") + ".zip";

        // 记录开始备份服务
        recordBackupProcess(taskId, serverName, "开始本地备份", "0");

        LoggerUtil.writeInfoLog("Ecology Backup: 开始备份服务 " + serverInfo.getServerName() + " 源机器: "
                + serverInfo.getMachineInfo().getIp() + " 备份路径: " + realBakPath);

        try {
            // 判断是否为主控节点
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(id);
            if (masterMonitor) {
                if (!FileUtil.exist(serverDir)) {
                    LoggerUtil.writeInfoLog(
                            "Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                }

                recordBackupProcess(taskId, serverName, "正在压缩服务文件", "30");
                // The service folder inside the temp folder is created before compression writes
                // into it.
                FileUtil.mkdir(realBakPath);

                try {
                    // Service archives leave out the names in excludeFolders.
                    compressFolder(serverDir,
                            realBakPath + File.separator + serverName, excludeFolders);
                    recordBackupProcess(taskId, serverName, "备份完成", "100");
                } catch (IOException e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 压缩异常 - " + e.getMessage(), "30");
                    return false;
                }
            } else {
                recordBackupProcess(taskId, serverName, "正在远程压缩服务文件", "30");

                Map<String, Object> params = new HashMap<>();
                params.put("serverDir", serverDir);
                params.put("serverName", serverName);
                params.put("realBakPath", realBakPath);

                // The agent writes its archive at realBakPath on its own machine and reports that
                // location in data.
                String resp = HttpClient.doPostSecurity(
                        "serviceCompression",
                        "e-monitor-robot-server",
                        ip,
                        params,
                        889032704,
                        24 * 3600 * 1000);

                if (StringUtils.isBlank(resp)) {
                    LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"),
                            "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 代理连通异常", "0");
                    return false;
                }

                JSONObject result = JSON.parseObject(resp);
                String bakInfo = (String) result.get("data");
                String status = String.valueOf(result.get("status"));

                // The marker is tested before status, as in backupSingleService.
                if ("fileNotExists".equals(bakInfo)) {
                    LoggerUtil.writeInfoLog(
                            "Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                }

                if ("0".equals(status)) {
                    String errorMsg = result.getString("message");
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败，原因: " + errorMsg);
                    recordBackupProcess(taskId, serverName, "备份失败: 压缩失败 - " + errorMsg, "30");
                    return false;
                }

                recordBackupProcess(taskId, serverName, "正在下载压缩文件到主控节点", "60");
                // The download target is the same realBakPath, on this machine.
                boolean status1 = HttpClient.postDownLoadSecurity(
                        ip,
                        bakInfo,
                        realBakPath + File.separator + serverName,
                        1800 * 1000,
                        1800 * 1000);

                if (!status1) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 从代理节点 " + ip + " 获取文件失败，源文件" + bakInfo + "，服务："
                            + serverInfo.getServerName());
                    recordBackupProcess(taskId, serverName, "备份失败: 下载文件失败", "60");
                    return false;
                }

                recordBackupProcess(taskId, serverName, "备份完成", "100");
            }

            LoggerUtil.writeInfoLog("Ecology Backup: 成功备份服务 " + serverInfo.getServerName()
                    + " 源机器: " + serverInfo.getMachineInfo().getIp() + " 备份路径: " + realBakPath);
            return true;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 本地备份过程出现未预期异常");
            recordBackupProcess(taskId, serverName, "备份失败: 系统异常 - " + e.getMessage(), "0");
            return false;
        }
    }

    /**
     * 压缩备份文件夹
     * 
     * @param sourcePath     源文件夹路径
     * @param targetPath     目标ZIP文件路径
     * @param excludeFolders 需要排除的文件夹名称列表
     * @throws IOException 如果压缩过程中发生错误
     */
    private void compressFolder(String sourcePath, String targetPath,
            List<String> excludeFolders) throws IOException {

        // At most two attempts are made. Between them the partial archive is deleted and the
        // thread waits two seconds.
        int maxRetries = 2; // 最大重试次数
        IOException lastException = null;

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                // Windows uses Zip4j with per-file checks, and other systems run the zip command
                // through a shell.
                if (SystemUtil.getOsInfo().isWindows()) {
                    zipFolderWithZip4j(sourcePath, targetPath, excludeFolders);
                } else {
                    zipFolderWithLinuxCommand(sourcePath, targetPath, excludeFolders);
                }

                // 验证生成的ZIP文件
                File zipFile = new File(targetPath);
                // The command path reports no status here. A missing or empty archive is what
                // turns a failed zip run into an IOException and a retry.
                if (!zipFile.exists() || zipFile.length() == 0) {
                    throw new IOException("压缩文件创建失败或为空文件: " + targetPath);
                }

                LoggerUtil.writeInfoLog("Ecology Backup: 压缩文件创建成功，大小: "
                        + FileUtils.byteCountToDisplaySize(zipFile.length()));
                return; // 成功则直接返回

            } catch (IOException e) {
                // Only IOException is retried. A runtime exception from either compressor leaves
                // the method at once.
                lastException = e;
                LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩尝试 %d/%d 失败: %s",
                        attempt, maxRetries, e.getMessage()));

                // 清理失败的压缩文件
                if (attempt < maxRetries) {
                    // The partial file is deleted before a retry because both Zip4j and zip -r add
                    // to an existing archive instead of starting a new one. After the last attempt
                    // nothing is deleted.
                    File zipFile = new File(targetPath);
                    if (zipFile.exists()) {
                        try {
                            Files.delete(zipFile.toPath());
                            LoggerUtil.writeInfoLog("Ecology Backup: 清理不完整的压缩文件，准备重试");
                        } catch (IOException cleanupException) {
                            LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理不完整压缩文件失败");
                        }
                    }

                    // 等待一段时间再重试
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before the exception is thrown, so
                        // callers can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw new IOException("压缩过程被中断", ie);
                    }
                }
            }
        }

        // 所有重试都失败
        LoggerUtil.writeErrorLog(lastException, "Ecology Backup: 压缩最终失败，已尝试 " + maxRetries + " 次");
        // Every failing attempt sets lastException and at least one attempt runs, so it is not
        // null here.
        throw new IOException("压缩过程最终失败: " + lastException.getMessage(), lastException);
    }

    /**
     * 使用Zip4j进行压缩
     */
    private void zipFolderWithZip4j(String sourcePath, String targetPath,
            List<String> excludeFolders) throws IOException {
        // One ZipParameters object is shared by every file. addSingleFileToZip overwrites its
        // entry name before each add.
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);

        List<String> skippedFiles = new ArrayList<>();
        // The AtomicIntegers serve as mutable counters passed into the recursion, which all runs
        // on one thread.
        AtomicInteger totalFiles = new AtomicInteger(0);
        AtomicInteger successFiles = new AtomicInteger(0);

        File sourceFile = new File(sourcePath);
        // A missing source fails at once with IOException, which compressFolder retries once.
        if (!sourceFile.exists()) {
            throw new IOException("源路径不存在: " + sourcePath);
        }

        // try-with-resources closes the ZipFile when the block ends, on success or failure.
        try (ZipFile zipFile = new ZipFile(targetPath)) {

            if (sourceFile.isDirectory()) {
                // 手动遍历目录进行压缩
                processDirectoryManually(sourceFile, zipFile, zipParameters, excludeFolders,
                        skippedFiles, totalFiles, successFiles, sourcePath);
            } else {
                // 单个文件压缩
                totalFiles.set(1);
                // A single file gets a blank relative path, so no entry name is set on the
                // parameters.
                if (addSingleFileToZip(zipFile, sourceFile, zipParameters, skippedFiles, "")) {
                    successFiles.set(1);
                }
            }

            // 记录统计信息
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩完成 - 总文件数: %d, 成功: %d, 跳过: %d",
                    totalFiles.get(), successFiles.get(), skippedFiles.size()));

            // Skipped files do not fail the archive. Only the first ten are listed, and the total
            // count is logged when more than ten were skipped.
            if (!skippedFiles.isEmpty()) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过的文件列表（前10个）: " +
                        skippedFiles.stream().limit(10).collect(Collectors.joining(", ")));
                if (skippedFiles.size() > 10) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 总共跳过 " + skippedFiles.size() + " 个文件");
                }
            }

        } catch (Exception e) {
            // Every exception is rethrown as IOException, so compressFolder treats it as a failed
            // attempt.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 压缩过程发生异常");
            throw new IOException("压缩失败: " + e.getMessage(), e);
        }
    }

    /**
     * 手动处理目录，支持排除文件夹和增强的文件访问检查
     */
    private void processDirectoryManually(File directory, ZipFile zipFile, ZipParameters zipParameters,
            List<String> excludeFolders, List<String> skippedFiles, AtomicInteger totalFiles,
            AtomicInteger successFiles, String basePath) {

        // listFiles returns null for an unreadable folder. Its contents are left out and the walk
        // goes on with its siblings.
        File[] files = directory.listFiles();
        if (files == null) {
            LoggerUtil.writeInfoLog("Ecology Backup: 无法读取目录内容: " + directory.getAbsolutePath());
            return;
        }

        for (File file : files) {
            // 检查是否需要排除
            if (excludeFolders.contains(file.getName())) {
                // The exclusion test is by name at every depth, and it applies to files as well as
                // folders.
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过排除目录: " + file.getName());
                continue;
            }

            try {
                // The recursion passes the same basePath down, so each entry name stays relative
                // to the source root. Empty folders add no entry.
                if (file.isDirectory()) {
                    // 递归处理子目录
                    processDirectoryManually(file, zipFile, zipParameters, excludeFolders,
                            skippedFiles, totalFiles, successFiles, basePath);
                } else {
                    // The file is counted before the attempt, so the total includes files that are
                    // later skipped.
                    totalFiles.incrementAndGet();

                    // 计算相对路径
                    String relativePath = getRelativePathSafely(basePath, file.getAbsolutePath());

                    // 检查文件是否可以正常访问和压缩
                    if (addSingleFileToZip(zipFile, file, zipParameters, skippedFiles, relativePath)) {
                        successFiles.incrementAndGet();
                    }
                }

            } catch (Exception e) {
                // 如果处理单个文件时发生异常，记录并继续处理其他文件
                skippedFiles.add(file.getAbsolutePath() + " (处理异常: " + e.getMessage() + ")");
                // One bad file is recorded and skipped without stopping the walk.
                LoggerUtil.writeInfoLog("Ecology Backup: 处理文件时发生异常，跳过: " +
                        file.getAbsolutePath() + " - " + e.getMessage());
            }
        }
    }

    /**
     * 安全地添加单个文件到ZIP，包含多种错误处理机制
     */
    private boolean addSingleFileToZip(ZipFile zipFile, File file, ZipParameters zipParameters,
            List<String> skippedFiles, String relativePath) {

        // 检查文件是否存在
        if (!file.exists()) {
            // Each guard records a reason in skippedFiles and returns false. Only a successful
            // addFile returns true.
            skippedFiles.add(file.getAbsolutePath() + " (文件不存在)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件不存在，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 检查文件是否可读
        if (!file.canRead()) {
            skippedFiles.add(file.getAbsolutePath() + " (无读取权限)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件无读取权限，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 检查文件是否被占用（特别是Windows系统）
        if (isFileLocked(file)) {
            // isFileLocked also reports true when the file cannot be opened or read for other
            // reasons, so such files are labelled as in use.
            skippedFiles.add(file.getAbsolutePath() + " (文件被占用)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用，跳过: " + file.getAbsolutePath());
            return false;
        }

        try {
            // 设置ZIP文件中的相对路径
            if (StringUtils.isNotBlank(relativePath)) {
                // Setting the name on the shared parameters keeps the folder structure inside the
                // archive.
                zipParameters.setFileNameInZip(relativePath);
            }

            // 尝试添加文件到ZIP
            zipFile.addFile(file, zipParameters);
            return true;

        } catch (Exception e) {
            // 根据异常类型进行分类处理
            String errorMsg = e.getMessage();
            // The category only changes the label stored in skippedFiles. Every failure is handled
            // the same way.
            String errorType = "处理异常";

            if (errorMsg != null) {
                if (errorMsg.contains("另一个程序正在使用此文件") ||
                        errorMsg.contains("file is being used") ||
                        errorMsg.contains("process cannot access")) {
                    errorType = "文件被占用";
                } else if (errorMsg.contains("权限") || errorMsg.contains("access denied")) {
                    errorType = "权限不足";
                } else if (errorMsg.contains("空间") || errorMsg.contains("space")) {
                    errorType = "磁盘空间不足";
                }
            }

            skippedFiles.add(file.getAbsolutePath() + " (" + errorType + ")");
            LoggerUtil.writeInfoLog("Ecology Backup: 添加文件到ZIP失败，跳过: " +
                    file.getAbsolutePath() + " - " + errorMsg);
            return false;
        }
    }

    /**
     * 安全地计算相对路径，处理各种边界情况
     */
    private String getRelativePathSafely(String basePath, String fullPath) {
        try {
            // Blank input gives an empty name. A relative basePath never prefixes the absolute
            // file paths, so in that case files are stored under their bare names.
            if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
                return "";
            }

            // 规范化路径分隔符
            String normalizedBasePath = Paths.get(basePath).normalize().toString();
            String normalizedFullPath = Paths.get(fullPath).normalize().toString();

            // 确保fullPath是basePath的子路径
            if (normalizedFullPath.startsWith(normalizedBasePath)) {
                // For example, base /opt/svc and file /opt/svc/conf/a.xml leave /conf/a.xml.
                // Removing the leading separator gives conf/a.xml. On Windows, C:\svc\conf\a.xml
                // also ends as conf/a.xml once the backslashes are replaced.
                String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
                // 移除开头的分隔符
                if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
                    // The leading separator is removed so the entry name is relative inside the
                    // archive.
                    relativePath = relativePath.substring(1);
                }
                // 统一使用正斜杠
                return relativePath.replace("\\", "/");
            } else {
                // 如果不是子路径关系，使用文件名
                return Paths.get(fullPath).getFileName().toString();
            }

        } catch (Exception e) {
            LoggerUtil.writeInfoLog("Ecology Backup: 计算相对路径失败: " + e.getMessage() +
                    ", 使用文件名: " + Paths.get(fullPath).getFileName().toString());
            // If computing the path fails, the bare file name is used, so the file is still added
            // at the top of the archive.
            return Paths.get(fullPath).getFileName().toString();
        }
    }

    /**
     * 检查文件是否被锁定（被其他程序占用）
     */
    private boolean isFileLocked(File file) {
        // Folders and missing files count as not locked. For a regular file, a shared lock is
        // tried on a read-only channel, and a null result means another process holds a
        // conflicting lock.
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        // 尝试以只读方式打开文件
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
                FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true)) {

            // 如果能获取到共享锁，说明文件没有被独占锁定
            return lock == null;

        } catch (NoSuchFileException e) {
            // 文件不存在，不算锁定
            return false;
        } catch (Exception e) {
            // 其他异常情况，检查异常信息
            String errorMsg = e.getMessage();
            // The lock attempt failed for a reason other than a missing file. A message matching
            // one of the in-use texts counts as locked without further checks.
            if (errorMsg != null &&
                    (errorMsg.contains("另一个程序正在使用此文件") ||
                            errorMsg.contains("file is being used") ||
                            errorMsg.contains("process cannot access"))) {
                return true;
            }

            // 尝试用传统方式再次检查
            try (FileInputStream fis = new FileInputStream(file)) {
                // One byte is read as a last check. A file that cannot even be opened or read is
                // reported as locked.
                fis.read();
                return false; // 能正常读取，没被锁定
            } catch (Exception readException) {
                return true; // 无法读取，可能被锁定
            }
        }
    }

    /**
     * 使用Linux命令进行压缩
     */
    private void zipFolderWithLinuxCommand(String sourcePath, String targetPath,
            List<String> excludeFolders) {
        // Only excluded names that exist directly under the source folder become options.
        List<String> existingFolders = excludeFolders.stream()
                .filter(folder -> new File(sourcePath, folder).exists())
                .collect(Collectors.toList());

        String excludeOptions = String.join(" ",
                existingFolders.stream()
                        .map(folder -> "-x \"./" + folder + "/*\"")
                        .collect(Collectors.toList()));

        // The command changes into the source folder and zips ., so entries are stored relative to
        // the source root, as in the Zip4j path. -r recurses and -q silences output.
        String cmd = String.format("cd %s && zip -rq %s . %s", shellQuote(sourcePath), shellQuote(targetPath),
                excludeOptions);

        // The command's result is not read here. compressFolder checks the archive afterwards.
        CommandUtil.execSystemCommand(cmd);
    }

    /**
     * 将参数用单引号包裹，防止路径被shell解释
     */
    private String shellQuote(String value) {
        // Each single quote becomes '\'' (close the quote, add an escaped quote, reopen). For
        // example, /data/it's becomes '/data/it'\''s'. A null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * 记录备份过程
     */
    private void recordBackupProcess(String taskId, String fileName, String status, String processPercent) {
        // Each call stores the latest status and percentage for a taskId and file name through
        // insertOrUpdateTable. endTime is set to the time of the call, and percentages are passed
        // as strings such as "60".
        String dateTimeStr = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");

        // 构建备份过程记录
        SystemBakupProcess bakupProcess = SystemBakupProcess.builder()
                .taskId(taskId)
                .fileName(fileName)
                .status(status)
                .process(processPercent)
                .endTime(dateTimeStr)
                .build();

        // 插入或更新到数据库
        systemBakupProcessMapper.insertOrUpdateTable(bakupProcess);

        // Every progress step is also written to the log in the same form.
        LoggerUtil.writeInfoLog("Ecology Backup: 记录备份进度 - 文件: " + fileName + ", 状态: " + status + ", 进度: " + processPercent
                + "%");
    }

    /**
     * 前端文件备份
     */
    private void backupFrontFiles() {
        // Archives one front-end build folder into bakupPath/e10-front. The archive goes straight
        // to that folder rather than through the per-task temp folder, so no move step applies.
        // Any failure is logged and not thrown.
        try {
            // 获取前端服务信息
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            // An empty or null list ends the method before any progress row is written.
            if (CollUtil.isEmpty(frontInfoList)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 未找到前端服务信息，跳过前端文件备份");
                return;
            }

            // 查询备份规则
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            // As in the other backup methods, the backup machine's id and path come from the rule.
            String machineId = systemBakupRule.getMachineId();

            String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());

            // 判断是否为主控节点
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

            LoggerUtil.writeInfoLog("Ecology Backup: 开始备份前端文件，发现 " + frontInfoList.size() + " 个前端服务");

            FrontInfo selectedFrontInfo = null;

            for (FrontInfo frontInfo : frontInfoList) {
                String buildPath = frontInfo.getBuildPath();
                // The build path's existence is tested on this machine's file system. The first
                // front-end entry that passes is the only one archived.
                if (StringUtils.isNotBlank(buildPath) && new File(buildPath).exists()) {
                    selectedFrontInfo = frontInfo;
                    LoggerUtil.writeInfoLog(
                            "Ecology Backup: 选择前端服务进行备份，机器: " + frontInfo.getIp() + ", 路径: " + buildPath);
                    break;
                }
            }

            if (selectedFrontInfo == null) {
                LoggerUtil.writeInfoLog("Ecology Backup: 未找到有效的前端构建目录，跳过前端文件备份");
                return;
            }

            // 开始压缩前端文件
            String buildPath = selectedFrontInfo.getBuildPath();
            // The archive name uses the same minute stamp form as the service archives.
            String frontFileName = "e10-front-build_" +
                    DateUtil.format(new Date(), "yyyyMMddHHmm") + ".zip";
            String frontBakPath = bakupPath + File.separator + "e10-front";

            // 记录前端备份开始状态
            recordBackupProcess(taskId, frontFileName, "开始备份前端构建文件", "0");

            // The same three cases apply as in backupSingleService: the agent on the backup
            // machine compresses in place, the master monitor compresses here, or another agent
            // compresses and this machine downloads.
            try {
                // 判断是否为同一个节点
                if (Objects.equals(machineId, selectedFrontInfo.getMachineId())) {
                    recordBackupProcess(taskId, frontFileName, "正在压缩前端构建文件", "30");

                    // 本机压缩
                    Map<String, Object> params = new HashMap<>();
                    params.put("serverDir", buildPath);
                    params.put("serverName", frontFileName);
                    params.put("realBakPath", frontBakPath);

                    String resp = HttpClient.doPostSecurity(
                            "serviceCompression",
                            "e-monitor-robot-server",
                            selectedFrontInfo.getIp(),
                            params,
                            889032704,
                            24 * 3600 * 1000);

                    if (StringUtils.isBlank(resp)) {
                        LoggerUtil.writeErrorLog(new RuntimeException(selectedFrontInfo.getIp() + "代理连通异常"),
                                "Ecology Backup: 前端构建文件备份失败");
                        recordBackupProcess(taskId, frontFileName, "备份失败: 代理连通异常", "0");
                        return;
                    }

                    JSONObject result = JSON.parseObject(resp);
                    String bakInfo = (String) result.get("data");
                    String status = String.valueOf(result.get("status"));

                    if ("fileNotExists".equals(bakInfo)) {
                        LoggerUtil.writeInfoLog("Ecology Backup: 前端构建路径不存在，跳过: " + buildPath);
                        recordBackupProcess(taskId, frontFileName, "备份跳过: 路径不存在", "100");
                        return;
                    }

                    if ("0".equals(status)) {
                        String errorMsg = result.getString("message");
                        LoggerUtil.writeInfoLog("Ecology Backup: 前端构建文件备份失败，原因: " + errorMsg);
                        recordBackupProcess(taskId, frontFileName, "备份失败: " + errorMsg, "0");
                        return;
                    } else {
                        recordBackupProcess(taskId, frontFileName, "前端构建文件备份完成", "100");
                    }
                } else {
                    // 判断是否在主机节点
                    if (MachineInfoManager.getInstance().isMasterMonitor(selectedFrontInfo.getMachineId())) {
                        recordBackupProcess(taskId, frontFileName, "正在压缩前端构建文件", "30");
                        FileUtil.mkdir(frontBakPath);

                        try {
                            compressFolder(buildPath,
                                    frontBakPath + File.separator + frontFileName, Collections.emptyList());
                        } catch (IOException e) {
                            LoggerUtil.writeErrorLog(e, "Ecology Backup: 前端构建文件压缩失败");
                            recordBackupProcess(taskId, frontFileName, "备份失败: 压缩异常 - " + e.getMessage(), "30");
                            return;
                        }

                        // 判断是否为主节点，如果不是则传输到备份节点
                        if (!masterMonitor) {
                            // The archive is uploaded only when the backup machine is not the
                            // master monitor. Otherwise it is already at its final path.
                            recordBackupProcess(taskId, frontFileName, "正在传输前端构建文件到备份节点", "60");
                            List<String> list = new ArrayList<>();
                            list.add(frontBakPath + File.separator + frontFileName);

                            try {
                                HttpClient.postUpdateSecurity(
                                        systemBakupRule.getIp(),
                                        false,
                                        frontBakPath,
                                        list);
                                recordBackupProcess(taskId, frontFileName, "前端构建文件备份完成", "100");
                            } catch (Exception e) {
                                LoggerUtil.writeErrorLog(e, "Ecology Backup: 前端构建文件传输到备份节点失败");
                                recordBackupProcess(taskId, frontFileName, "备份失败: 传输异常 - " + e.getMessage(), "60");
                                return;
                            }
                        } else {
                            recordBackupProcess(taskId, frontFileName, "前端构建文件备份完成", "100");
                        }
                    } else {
                        // This branch covers a front end on a machine that is neither the backup
                        // machine nor the master monitor.
                        recordBackupProcess(taskId, frontFileName, "正在远程压缩前端构建文件", "30");

                        // 远程压缩
                        Map<String, Object> params = new HashMap<>();
                        params.put("serverDir", buildPath);
                        params.put("serverName", frontFileName);
                        params.put("realBakPath", frontBakPath);

                        String resp = HttpClient.doPostSecurity(
                                "serviceCompression",
                                "e-monitor-robot-server",
                                selectedFrontInfo.getIp(),
                                params,
                                889032704,
                                24 * 3600 * 1000);

                        if (StringUtils.isBlank(resp)) {
                            LoggerUtil.writeErrorLog(new RuntimeException(selectedFrontInfo.getIp() + "代理连通异常"),
                                    "Ecology Backup: 前端构建文件备份失败");
                            recordBackupProcess(taskId, frontFileName, "备份失败: 代理连通异常", "0");
                            return;
                        }

                        JSONObject compressResult = JSON.parseObject(resp);
                        String bakInfo = (String) compressResult.get("data");
                        String compressStatus = String.valueOf(compressResult.get("status"));

                        if ("fileNotExists".equals(bakInfo)) {
                            LoggerUtil.writeInfoLog("Ecology Backup: 前端构建路径不存在，跳过: " + buildPath);
                            recordBackupProcess(taskId, frontFileName, "备份跳过: 路径不存在", "100");
                            return;
                        }

                        if ("0".equals(compressStatus)) {
                            String errorMsg = compressResult.getString("message");
                            LoggerUtil.writeInfoLog("Ecology Backup: 前端构建文件压缩失败，原因: " + errorMsg);
                            recordBackupProcess(taskId, frontFileName, "备份失败: 压缩失败 - " + errorMsg, "30");
                            return;
                        }

                        // The archive is downloaded to this machine before any upload, with the
                        // same thirty-minute limits used for services.
                        recordBackupProcess(taskId, frontFileName, "正在下载前端构建文件", "50");
                        // 下载压缩文件
                        boolean downloadStatus = HttpClient.postDownLoadSecurity(
                                selectedFrontInfo.getIp(),
                                bakInfo,
                                frontBakPath + File.separator + frontFileName,
                                1800 * 1000,
                                1800 * 1000);

                        if (!downloadStatus) {
                            LoggerUtil.writeInfoLog("Ecology Backup: 从代理节点 " + selectedFrontInfo.getIp() + " 获取前端构建文件失败，源文件："
                                    + bakInfo);
                            recordBackupProcess(taskId, frontFileName, "备份失败: 下载文件失败", "50");
                            return;
                        }

                        // When this machine is the backup machine, the download already placed the
                        // archive at its final path.
                        if (!masterMonitor) {
                            recordBackupProcess(taskId, frontFileName, "正在上传前端构建文件到备份节点", "80");
                            // 上传到备份节点
                            List<String> list = new ArrayList<>();
                            list.add(frontBakPath + File.separator + frontFileName);

                            try {
                                HttpClient.postUpdateSecurity(
                                        systemBakupRule.getIp(),
                                        false,
                                        frontBakPath,
                                        list);
                                recordBackupProcess(taskId, frontFileName, "前端构建文件备份完成", "100");
                            } catch (Exception e) {
                                LoggerUtil.writeErrorLog(e, "Ecology Backup: 前端构建文件上传到备份节点失败");
                                recordBackupProcess(taskId, frontFileName, "备份失败: 上传异常 - " + e.getMessage(), "80");
                                return;
                            }
                        } else {
                            recordBackupProcess(taskId, frontFileName, "前端构建文件备份完成", "100");
                        }
                    }
                }

                LoggerUtil.writeInfoLog(
                        "Ecology Backup: 成功备份前端构建文件，机器: " + selectedFrontInfo.getIp() + ", 路径: " + buildPath);

            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 前端构建文件备份过程出现未预期异常");
                // Any unexpected exception here is recorded with progress 0 and is not rethrown.
                recordBackupProcess(taskId, frontFileName, "备份失败: 系统异常 - " + e.getMessage(), "0");
            }

            // This completion message is logged even after the inner catch has recorded a failure.
            LoggerUtil.writeInfoLog("Ecology Backup: 前端文件备份完成");

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 前端文件备份过程出现异常");
            // 前端备份失败不影响主要备份流程，只记录日志
        }
    }

    /**
     * 获取备份锁
     * @return true-获取锁成功，false-获取锁失败
     */
    private boolean acquireBackupLock() {
        try {
            // The lock is a file whose presence means a run is active. Its age, taken from
            // lastModified, is used to tell a live run from one that died.
            File lockFile = new File(BACKUP_LOCK_FILE);

            // 检查锁文件是否存在
            if (lockFile.exists()) {
                // 检查是否超时
                long lastModified = lockFile.lastModified();
                long currentTime = System.currentTimeMillis();
                // BACKUP_TIMEOUT_MS is 18,000,000 ms, which is five hours. A lock last written
                // three hours ago blocks this run. One written six hours ago is treated as
                // abandoned: its temp files are cleaned and the file is replaced. The age counts
                // from the last write, which is the taskId update early in a run.
                if (currentTime - lastModified <= BACKUP_TIMEOUT_MS) {
                    // 锁未超时，返回获取锁失败
                    LoggerUtil.writeInfoLog("Ecology Backup: 备份任务正在运行中，跳过本次检查");
                    return false;
                } else {
                    // 锁超时，清理异常状态
                    LoggerUtil.writeInfoLog("Ecology Backup: 发现超时的备份锁，正在清理异常状态");
                    // Cleanup runs before the new lock is written, so the dead run's taskId can
                    // still be read from the old file.
                    cleanupAbnormalState(lockFile);
                }
            }

            // 创建新的锁文件
            FileUtil.touch(lockFile);

            // 写入锁信息：当前时间戳和进程信息
            String lockInfo = "startTime=" + System.currentTimeMillis() + "\n" +
                             "pid=" + SystemUtil.getCurrentPID() + "\n" +
                             "host=" + SystemUtil.getHostInfo().getAddress();

            // The content is overwritten, so no taskId line from an earlier run survives.
            FileUtil.writeString(lockInfo, lockFile, "UTF-8");

            LoggerUtil.writeInfoLog("Ecology Backup: 成功获取备份锁");
            return true;

        } catch (Exception e) {
            // Any error returns false, so process skips this run instead of running without a
            // lock.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取备份锁失败");
            return false;
        }
    }

    /**
     * Appends a taskId line so that cleanupAbnormalState can find the temp folder of a run that
     * died. The write also refreshes lastModified. Nothing happens when the lock file is gone.
     */
    private void updateLockFileWithTaskId(String taskId) {
        try {
            File lockFile = new File(BACKUP_LOCK_FILE);
            if (lockFile.exists()) {
                String content = FileUtil.readUtf8String(lockFile);
                content += "\ntaskId=" + taskId;
                // The whole file is rewritten with the startTime, pid and host lines kept in front
                // of the new line.
                FileUtil.writeString(content, lockFile, "UTF-8");
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 更新锁文件taskId失败");
        }
    }

    /**
     * 释放备份锁
     */
    private void releaseBackupLock() {
        try {
            // The file is deleted no matter who created it; the pid and host lines are not
            // compared.
            File lockFile = new File(BACKUP_LOCK_FILE);
            if (lockFile.exists()) {
                boolean deleted = lockFile.delete();
                LoggerUtil.writeInfoLog("Ecology Backup: 释放备份锁" + (deleted ? "成功" : "失败"));
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 释放备份锁失败");
        }
    }

    /**
     * 清理异常状态
     */
    private void cleanupAbnormalState(File lockFile) {
        // Runs when a stale lock is found. It cleans the temp files named by the lock's taskId and
        // then deletes the lock, so acquireBackupLock can write a new one.
        try {
            // 读取锁文件中的taskId信息
            String content = FileUtil.readUtf8String(lockFile);
            String abnormalTaskId = extractTaskIdFromLockFile(content);

            // A stale lock without a taskId line belongs to a run that stopped before choosing
            // one, so there is no temp folder to remove.
            if (StringUtils.isNotBlank(abnormalTaskId)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 发现异常退出的taskId: " + abnormalTaskId + "，正在清理");
                cleanupTempFilesByTaskId(abnormalTaskId);
            }

            // 删除过期的锁文件
            boolean deleted = lockFile.delete();
            LoggerUtil.writeInfoLog("Ecology Backup: 清理异常状态" + (deleted ? "成功" : "失败"));

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理异常状态失败");
            // 即使处理失败，也要尝试删除锁文件
            try {
                // The lock is deleted in the catch too, so a lock whose content cannot be read
                // does not stay in place and block later runs.
                lockFile.delete();
            } catch (Exception deleteException) {
                LoggerUtil.writeErrorLog(deleteException, "Ecology Backup: 强制删除锁文件失败");
            }
        }
    }

    /**
     * 从锁文件中提取taskId
     */
    private String extractTaskIdFromLockFile(String content) {
        // Blank content yields null, so no cleanup by taskId is attempted.
        if (StringUtils.isBlank(content)) {
            return null;
        }

        // For content startTime=1, pid=2, host=h and taskId=abc on separate lines, the result is
        // abc. The first taskId line wins, and null comes back when there is none.
        String[] lines = content.split("\n");
        for (String line : lines) {
            if (line.startsWith("taskId=")) {
                return line.substring("taskId=".length());
            }
        }
        return null;
    }

    /**
     * 根据taskId清理相关临时文件
     */
    private void cleanupTempFilesByTaskId(String targetTaskId) {
        // Deletes only this machine's copies: the dead run's temp folder and the configuration
        // temp folder. Other machines are not contacted.
        try {
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            if (systemBakupRule == null) {
                return;
            }

            String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
            systemBakupRule.getMachineId();

            // 清理指定taskId的临时文件夹
            String tempFolderName = "ecology_backup_temp_" + targetTaskId;
            // The folder name follows the same pattern that backup used, with the dead run's id.
            String tempFolderPath = bakupPath + File.separator + tempFolderName;

            if (FileUtil.exist(tempFolderPath)) {
                boolean deleted = FileUtil.del(tempFolderPath);
                LoggerUtil.writeInfoLog("Ecology Backup: 清理异常taskId临时文件夹结果: " + (deleted ? "成功" : "失败")
                        + " - " + tempFolderPath);
            }

            // 清理配置备份相关的临时目录
            String configTempPath = bakupPath + File.separator + "DEFAULT_GROUP";
            // DEFAULT_GROUP carries no taskId, so it is removed whichever run left it.
            if (FileUtil.exist(configTempPath)) {
                boolean deleted = FileUtil.del(configTempPath);
                LoggerUtil.writeInfoLog("Ecology Backup: 清理异常配置临时目录结果: " + (deleted ? "成功" : "失败")
                        + " - " + configTempPath);
            }

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 根据taskId清理临时文件失败");
        }
    }
}
