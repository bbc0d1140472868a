/*
 * Runs as a scheduled cleanup job that deletes old files on the monitor host through a series of
 * independent steps. process() first refreshes config options through the agent service and clears
 * old migration records. It then uses reflection on the rule-ui classloader to check for
 * successful upgrade tasks, and if any exist and the install status is 4, it removes files under
 * top-level "ecology*" folders of the master's monitor directory. Finally it prunes stale zip
 * packages from the two upgrade directories and current-year folders under the download directory.
 * Every removal goes through deleteFolder, which gathers file paths breadth-first and then deletes
 * them one by one, skipping paths under /ecology/tools.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.JsonUtil;

public class ScanLogClear extends CronScheduleRuleTemplate {

    /**
     * Agent service shared by the config refresh and the master-info lookup in process();
     * clearLastMigrationRecord builds its own instance because it is static.
     */
    private MonitorAgentService server = new MonitorAgentService();
    /**
     * Web-app download directory with a trailing separator; cleanupFolders lists this path.
     */
    private String downloadPath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator;

    /**
     * Static, so the static migration cleanup can build paths from it; every path derived from it
     * concatenates directly onto its trailing separator.
     */
    public static final String emonitorRootPath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator);
    private String updateMasterPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMaster" + File.separator;
    private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;

    @Override
    public void process() {

        // Each step has its own try block, so a failure in one step does not stop the later steps.
        try {
            MonitorConfigOptionsDTO hh = new MonitorConfigOptionsDTO();
            server.getE10ConfigOptions(hh);
        } catch (Exception e) {
        }

        try {
            clearLastMigrationRecord();
        } catch (Exception e) {
        }

        // 存在升级成功的任务且安装状态为4时，清理监控目录下以ecology开头的文件夹
        String upPackageFileUtilClassName = "weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl";
        Class<?> upPackageFileUtilClass = null;
        try {
            // The repository class is loaded through the latest "rule-ui" rule's classloader
            // rather than imported, so if that rule or class is unavailable the exception is
            // caught and the whole ecology-folder step is skipped.
            upPackageFileUtilClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(upPackageFileUtilClassName);
            Method uploadPackageHandlerMethod = upPackageFileUtilClass.getDeclaredMethod("getSuccessTaskIds");
            Object webSocketUtilInstance = upPackageFileUtilClass.getDeclaredConstructor().newInstance();
            // The reflective result is cast to a raw ArrayList; any other return type throws
            // ClassCastException, which the outer catch swallows.
            ArrayList result = (ArrayList) uploadPackageHandlerMethod.invoke(webSocketUtilInstance);


            if (!result.isEmpty()) {
                try {
                    int installStatus = ServiceUtil.getInstallStatus();
                    LogUtil.writeLog("clearLog", "", "安装状态" + installStatus);
                    // Only install status 4 triggers the deletion; any other value is logged and
                    // ignored.
                    if (4 == installStatus) {
                        MonitorInfo masterInfo = server.getMasterInfo();
                        String monitorDir = masterInfo.getMonitorDir();
                        File folder = new File(monitorDir);
                        File[] monitorFile = folder.listFiles();
                        // Only direct children of the monitor directory are tested, so nested
                        // folders named ecology* are reached only through a matching parent.
                        for (File file : monitorFile) {
                            if (file.getName().startsWith("ecology")) {
                                deleteFolder(file);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }

        // 清理升级包
        try {
            // Both upgrade package directories share the same age and ".zip" rule.
            clearMonitorPackage(updateMasterPackagePath);
            clearMonitorPackage(masterAndAgentPackagePath);
        } catch (Exception e) {
        }


        try {
            cleanupFolders(downloadPath);
        } catch (Exception e) {
        }
    }

    // 删除该目录下最后修改日期早于昨天的zip包
    private void clearMonitorPackage(String path) {
        // Skips silently when the path is missing or is not a directory; listFiles can still
        // return null on an I/O error, which the null check covers.
        LogUtil.writeLog("clearLog", "", "清理" + path);
        File directory = new File(path);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    try {
                        // Each entry gets its own try, so a failure reading one file's attributes
                        // is printed and the loop moves on to the next entry.
                        BasicFileAttributes attrs = Files.readAttributes(Paths.get(file.getPath()), BasicFileAttributes.class);
                        Instant lastModifiedTime = attrs.lastModifiedTime().toInstant();
                        // The modification instant is turned into a calendar date in the system
                        // zone, so the age check counts whole days, not 24-hour spans.
                        LocalDate lastModifiedDate = lastModifiedTime.atZone(ZoneId.systemDefault()).toLocalDate();
                        LocalDate yesterday = LocalDate.now().minusDays(1);

                        // isBefore(yesterday) means the file is at least two calendar days old: a
                        // zip modified yesterday or today is kept, one modified the day before
                        // yesterday is deleted. The name only has to contain ".zip", so
                        // "x.zip.part" also matches.
                        if (lastModifiedDate.isBefore(yesterday) && file.getName().contains(".zip")) {
                            LogUtil.writeLog("clearLog", "", "清理updateMaster" + file.getPath() );
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 获取距离当前时间一个月之前的毫秒时间戳
     *
     * @return 一个月前的毫秒时间戳
     */
    private static long getOneMonthAgoMillis() {
        // 获取当前时间
        Calendar calendar = Calendar.getInstance();
        // 将月份减一
        calendar.add(Calendar.MONTH, -1);
        // 获取一个月前的时间
        Date oneMonthAgo = calendar.getTime();
        // 获取一个月前的毫秒时间戳
        return oneMonthAgo.getTime();
    }

    /**
     * 清理上次迁移记录。
     * 首次执行时删除libasyncProfiler.so并通知各节点执行DELETE_OS；
     * 非Tomcat环境下MigrationResult.txt修改时间早于一个月前时，删除名字不含当天日期的历史迁移文件夹
     *
     * @return 无需清理或清理完毕返回true，路径不是文件夹或其下没有内容返回false
     */
    public static boolean clearLastMigrationRecord() {
        // Returns false without any other work when this migration directory is missing or is not
        // a directory.
        String migrationFileDir = emonitorRootPath + "migration";

        LogUtil.writeLog("clearLog", "", "迁移路径" + migrationFileDir);
        //1.判断该路径是否存在且是文件夹，否就直接返回false，无法进行清理记录
        File parentFileDir = new File(migrationFileDir);
        if (parentFileDir.exists() && parentFileDir.isDirectory()) {


            // The profiler-library deletion and node broadcast run once per installation; the
            // "delete_os" property is set to "1" after the loop, whatever the node responses were,
            // so this block is not retried.
            if (!"1".equals(SystemSetting.getProperty("delete_os"))) {

                String libasyncProfiler = emonitorRootPath + "app" + File.separator +
                        "async-profiler" + File.separator + "lib" + File.separator + "libasyncProfiler.so";
                LogUtil.writeLog("clearLog", "", "libasyncProfiler " + libasyncProfiler);
                File libasyncProfilerFileDir = new File(libasyncProfiler);
                if (libasyncProfilerFileDir.exists()) {
                    try {
                        libasyncProfilerFileDir.delete();
                    } catch (Exception e) {
                    }
                }
                MonitorAgentService server = new MonitorAgentService();
                // Only the first page of at most 100 nodes is contacted.
                PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null,1, 100);
                List<MonitorInfo> content = pageMS.getContent();
                for (MonitorInfo monitorInfo : content) {
                    try {
                        Map<String, Object> req = new HashMap<>();

                        // Sends an empty DELETE_OS request to each node; a failed call or an
                        // unparsable response is printed, and the loop continues with the next
                        // node.
                        String respon = HttpClient.doPostSecurityByIp("DELETE_OS", monitorInfo.getIp(), req, 6000000, 60000);
                        Map<String, Object> resmap = null;
                        resmap = JsonUtil.toObjectMap(respon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SystemSetting.setProperty("delete_os", "1");
            }
            Boolean delete = false;
            // On Tomcat, delete stays false, so the method returns true without removing any
            // migration folders.
            if (!PlatformConfigHelper.isTomcat()) {

                File file = new File(emonitorRootPath + "migration" + File.separator + "MigrationResult.txt");
                long oneMonthAgoMillis = getOneMonthAgoMillis();
                // File.lastModified returns 0 for a missing MigrationResult.txt, which is below
                // the cutoff, so a missing file also enables the cleanup.
                long lastModified = file.lastModified();
                if (lastModified < oneMonthAgoMillis) {
                    Date date = new Date(lastModified);
                    // 定义日期格式
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    LogUtil.writeLog("clearLog", "", "迁移文件修改时间" + migrationFileDir);
                    delete = true;

                }
            }
            if (delete == false) {
                return true;
            }
            // Today's date as yyyyMMdd; folders whose names contain it count as current and are
            // kept.
            String todayStr = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMdd");
            LogUtil.writeLog("clearLog", "", "todayStr" + todayStr);
            //2.存在即删除子文件夹内容，并且文件夹名字不包含当前日期，代表是历史文件；如文件夹一个都没有，则返回false
            File[] files = parentFileDir.listFiles();
            // Returns false when the migration directory is empty or cannot be listed, and true
            // otherwise, even if no folder matched.
            if (null != files && files.length > 0) {
                for (File file : files) {
                    // Only subdirectories are considered; loose files in the migration root are
                    // never removed here.
                    if (file.isDirectory() && !file.getName().contains(todayStr)) {
                        LogUtil.writeLog("clearLog", "", "该文件夹不是今天创建的，属于历史迁移文件夹，删除:" + file.getAbsolutePath());
                        deleteFolder(file);
                        LogUtil.writeLog("clearLog", "", "删除该文件夹下内容完成");
                    }
                }
                LogUtil.writeLog("clearLog", "", "删除" + migrationFileDir + "文件夹下的文件夹完成");
                return true;
            }
            return false;
        } else {
            SystemMigrationLogger.info("该路径不是一个文件夹，无法清理上次迁移文件:" + migrationFileDir);
            return false;
        }
    }

    /**
     * 清理该文件夹下的内容
     *
     * @param folder 要清理的文件夹
     */
    public static void clearFolder(File folder) {
        // Deletes files depth-first but leaves every directory, including the emptied ones, in
        // place.
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // 递归调用 clearFolder 方法清理子文件夹
                        clearFolder(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
    }

    public static void cleanupFolders(String directoryPath) {
        LogUtil.writeLog("clearLog", "", "清理download" + directoryPath);
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    // The prefix is the current year's number as text, so folders named with an
                    // earlier year are not matched after the year changes.
                    if (file.isDirectory() && file.getName().startsWith(Year.now().getValue() + "")) {
                        deleteFolder(file);
                    }
                }
            }
        }
    }


    /**
     * Removes only regular files found under the folder, keeping the folder and all its
     * subdirectories; files under /ecology/tools are kept.
     */
    public static void deleteFolder(File folder) {

            List<String> filePaths = listAllFiles(folder.getPath());
            batchDeleteFiles(filePaths);
            System.out.println("文件清理完成。");
    }


    /**
     * 使用广度优先搜索算法列出所有文件路径。
     *
     * @param folderPath 文件夹路径
     * @return 文件路径列表
     */
    private static List<String> listAllFiles(String folderPath) {
        // BFS over the tree: directories are expanded into the queue and only non-directories are
        // recorded, so the list holds no directory paths. A root path that does not exist is not a
        // directory, so it is recorded itself.
        List<String> filePaths = new ArrayList<>();
        Queue<File> queue = new LinkedList<>();
        queue.add(new File(folderPath));

        while (!queue.isEmpty()) {
            File file = queue.poll();
            if (file.isDirectory()) {
                File[] subFiles = file.listFiles();
                if (subFiles != null) {
                    for (File subFile : subFiles) {
                        queue.add(subFile);
                    }
                }
            } else {
                filePaths.add(file.getAbsolutePath());
            }
        }
        return filePaths;
    }

    /**
     * 批量删除文件列表中的所有文件。
     *
     * @param filePaths 文件路径列表
     */
    private static void batchDeleteFiles(List<String> filePaths) {
        for (String filePath : filePaths) {
            File file = new File(filePath);

            // Files under an ecology/tools path are always kept. Backslashes are turned into
            // forward slashes before the match.
            if (file.getPath().replace('\\', '/').contains("/ecology/tools")) {
                continue;
            }


            // A failed delete is only printed and does not throw, so the remaining files are still
            // attempted.
            if (file.delete()) {
                System.out.println("已删除文件: " + filePath);
            } else {
                System.out.println("无法删除文件: " + filePath);
            }
        }
    }
}
