/*
 * Upgrades the JDK on every machine that runs the monitored Java services and then restarts those
 * services. The method first checks the jar-mode flag, the update-jdk setting, the package name
 * and whether the package file exists. It then stops all services and, for each distinct machine
 * IP, finds the JDK directory, moves it to a timestamped backup, places and unpacks the new
 * package in its parent directory, and rewrites the JVM options. The master monitor machine is
 * handled with local file calls and the PowerShell library, while other machines go through
 * RemoteFileUtil and a remote command endpoint over HTTP. If a transfer or extraction fails, the
 * backup recorded in lastBackupDir is moved back. The stop and start tasks share a five-thread
 * pool, and progress goes both to the log and to a websocket target.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.profesorfalken.jpowershell.PowerShell;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.JdkPathExtractor;
import weaver.monitor.rule.common.util.JvmParameterUpdater;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.WindowsJvmParameterUpdater;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Upgrader registered under the type key jdk. An instance holds the two manager singletons, a
 * shared thread pool and the path of the latest backup, so state carries across machines within
 * one upgrade run.
 */
public class JdkUpgrader implements MiddlewareUpgrader {

    MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    /**
     * Server lookups use the UPGRADE action type, and this same manager is queried again for each
     * machine in getServerInfosOnSameMachine.
     */
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    private static final String LOG_PREFIX = "JdkUpgrader: ";
    /**
     * Allows only letters, digits, dot, underscore, plus and minus, so path separators, spaces,
     * quotes and shell metacharacters are rejected. For example jdk-17.0.9_linux-x64.tar.gz
     * passes, while ../pkg or a name containing a space fails.
     */
    private static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9._+-]+");
    
    /**
     * Fixed pool of five threads shared by stopServices and startServices. With more than five
     * services the extra tasks queue, and because each task sleeps ten seconds, n services take at
     * least ceil(n/5) times ten seconds.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);

    /**
     * Backup directory written by the most recent successful backupOriginalJdk call.
     */
    private String lastBackupDir;

    /**
     * Performs no checks between its two log lines. The gates that actually block an upgrade (jar
     * mode, the update-jdk switch, the package name and file existence) are all in
     * upgradeMiddleware.
     */
    @Override
    public void checkEnvironment() {
        // 记录环境检查开始
        LoggerUtil.writeInfoLog("开始执行JDK升级环境检查");
        
        LoggerUtil.writeInfoLog("JDK升级环境检查完成");
    }

    /**
     * 提取并返回文件路径的根目录。
     * 例如：/mnt/abc/def -> /mnt
     *
     * @param fullPath 完整的文件路径。
     * @return 根目录路径，如果无法提取则返回"/"。
     */
    public static String getRootDirectory(String fullPath) {
        // Uses only the first name element, and the root is not a name element. For /mnt/abc/def
        // that element is mnt, giving /mnt; a bare / has zero elements and yields /. A relative
        // path such as opt/jdk also yields /opt, because a leading slash is always prefixed.
        Path path = Paths.get(fullPath);
        return path.getNameCount() > 0 ? "/" + path.getName(0).toString() : "/";
    }

    /**
     * 校验升级包文件名：只能是升级目录下的单个文件名，且不含命令行特殊字符。
     */
    private static boolean isValidPackageName(String fileName) {
        // The two dot names are excluded separately because the pattern alone accepts them. As a
        // file name they would resolve to the upgrade directory itself or to its parent rather
        // than to a package file.
        return StrUtil.isNotBlank(fileName)
                && PACKAGE_NAME_PATTERN.matcher(fileName).matches()
                && !".".equals(fileName)
                && !"..".equals(fileName);
    }
    
    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        // Checked before anything else, so in jar mode the call fails without any websocket
        // message being sent.
        if (PlatformConfigHelper.withJar) {
            throw new BaseException("500", "Jar模式暂不支持JDK升级");
        }
        // 判断升级开关是否打开，只有打开JDK升级选项才是可以做JDK升级， 默认为0，保持关闭的状态
        String updateJDK = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-jdk"), "0");
        // A missing or empty setting becomes 0, so only the exact value 1 enables the upgrade. Any
        // other value, such as true or yes, throws.
        if (!"1".equals(updateJDK)) {
            // 不开启的时候不能够进行升级操作
            throw new BaseException("500", "未开启JDK升级，不允许升级");
        }
        
        LoggerUtil.writeInfoLog("开始执行JDK升级，升级包: " + fileName);
        // Validated before the name is used, because it is concatenated into the package path here
        // and later into the tar and Expand-Archive command strings.
        if (!isValidPackageName(fileName)) {
            String errorMsg = "升级包文件名不合法: " + fileName;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        // 升级包路径就是TEMP_DIR_PATH下的jdk-update
        String jdkFile = ConfigPath.TEMP_DIR_PATH + "jdk-update" + File.separator + fileName;
        
        // 检查升级包是否存在
        if (!FileUtil.exist(jdkFile)) {
            // The fully resolved path is reported so the operator can see exactly where the
            // package was expected.
            String errorMsg = "升级包文件不存在: " + jdkFile;
            LoggerUtil.writeInfoLog(errorMsg);
            // 不存在直接报错退出
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        
        LoggerUtil.writeInfoLog("升级包文件存在，路径: " + jdkFile);
        // 获取所有E10服务信息
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在获取所有E10服务信息");
        // The full list is kept for stopping and starting every service. Only the deduplicated
        // list built next drives the per-machine upgrade.
        List<ServerInfo> allE10JavaServerInfos = serverInfoManager.getAllE10JavaServerInfos();
        // 去重，保证同时运行多个Tomcat的情况下只修改一次JDK信息
        List<ServerInfo> uniqueServerInfos = new ArrayList<>(allE10JavaServerInfos.stream()
                .filter(Objects::nonNull)
                .filter(serverInfo -> Optional.ofNullable(serverInfo.getMachineInfo())
                        .map(MachineInfo::getIp)
                        .isPresent())
                .collect(Collectors.toMap(
                        serverInfo -> serverInfo.getMachineInfo().getIp(),
                        serverInfo -> serverInfo,
                        (existing, replacement) -> existing
                ))
                .values());
        // Entries without machine info or an IP are dropped. When several services share an IP,
        // the merge function keeps the first one seen, so three services on host A and one on host
        // B give two entries. The values come from the HashMap that toMap builds, so the machine
        // order is not the input order.
        LoggerUtil.writeInfoLog("获取到 " + uniqueServerInfos.size() + " 个唯一服务器需要升级JDK");
        
        // 停止所有服务以便JDK升级
        LoggerUtil.writeInfoLog("准备停止所有E10服务");
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始停止全部 E10 服务");
        // Stops every entry in the full list, including several services on one machine, before
        // any JDK is touched. It returns once all tasks finish or the ten-minute wait ends, and it
        // only logs failures, so the upgrade proceeds in either case.
        stopServices(allE10JavaServerInfos);
        
        // 逐个处理每台服务器的JDK升级
        LoggerUtil.writeInfoLog("开始逐个处理JDK升级");
        int successCount = 0;
        int failedCount = 0;
        List<String> failedServers = new ArrayList<>();
        
        for (ServerInfo serverInfo : uniqueServerInfos) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String ip = machineInfo.getIp();
            String logPrefix = "服务器[" + ip + "]: ";
            LoggerUtil.writeInfoLog(logPrefix + "开始处理JDK升级");
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务器 " + ip + " 的JDK升级");
            
            try {
                // The Windows or Linux branch is chosen from the operating system of the JVM
                // running this code. That choice then applies to whichever target machine is being
                // processed.
                boolean isWindows = SystemUtil.getOsInfo().isWindows();
                boolean upgradeResult;
                
                if (isWindows) {
                    upgradeResult = upgradeJdkForWindowsServer(serverInfo, jdkFile, fileName, targetId, logPrefix);
                } else {
                    upgradeResult = upgradeJdkForLinuxServer(serverInfo, jdkFile, fileName, targetId, logPrefix);
                }
                
                // When a helper returns false it has already logged its own reason. Here the
                // result is only counted and the IP recorded for the summary.
                if (upgradeResult) {
                    LoggerUtil.writeInfoLog(logPrefix + "JDK升级成功");
                    successCount++;
                } else {
                    LoggerUtil.writeInfoLog(logPrefix + "JDK升级失败");
                    failedCount++;
                    failedServers.add(ip);
                }
            } catch (Exception e) {
                // Catching here keeps the loop going for the remaining machines even if a helper
                // throws. The machine is counted as failed exactly as with a false result.
                String errorMsg = logPrefix + "JDK升级过程发生异常: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                failedCount++;
                failedServers.add(ip);
            }
            
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理服务器完毕 " + ip);
        }
        
        // 输出升级结果摘要
        String summaryMsg = String.format("JDK升级完成，总共: %d，成功: %d，失败: %d", 
                                        uniqueServerInfos.size(), successCount, failedCount);
        // Each iteration increments exactly one counter, so success plus failure always equals the
        // number of distinct machines. For example, 3 machines with 1 failure report 3, 2 and 1.
        LoggerUtil.writeInfoLog(summaryMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + summaryMsg);
        
        if (failedCount > 0) {
            String failedMsg = "升级失败的服务器: " + String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(failedMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedMsg);
        }
        
        // 重新启动之前所有的服务
        LoggerUtil.writeInfoLog("开始启动所有E10服务");
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理完毕，开始启动全部 E10 服务");
        // Starts every service in the full list, including those on machines whose upgrade failed
        // and whose JDK was restored. The wait is bounded at ten minutes, as in stopServices.
        startServices(allE10JavaServerInfos);
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "等待服务启动完成");
        
        LoggerUtil.writeInfoLog("JDK升级流程完成");
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "JDK升级流程完成");
    }
    
    /**
     * Linux服务器JDK升级逻辑
     */
    private boolean upgradeJdkForLinuxServer(ServerInfo serverInfo, String jdkFile, String fileName, 
                                           String targetId, String logPrefix) {
        // Returns false on any failed step instead of throwing, and the caller counts that as a
        // failed machine. Steps run in a fixed order: locate, back up, transfer, extract, then
        // update parameters.
        try {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String ip = machineInfo.getIp();
            String machineId = machineInfo.getId();
            // This flag selects local file and command access, versus remote access by machine id
            // or IP, for every later step on this machine.
            boolean isMaster = machineInfoManager.isMasterMonitor(machineId);
            
            // 获取该服务器上的所有服务实例
            List<ServerInfo> serverInfosOnSameMachine = getServerInfosOnSameMachine(ip);
            // The service list is read again from the manager, so it may differ from the snapshot
            // taken in upgradeMiddleware. An empty list means there is nothing to upgrade on this
            // machine.
            if (serverInfosOnSameMachine.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未找到服务器上的Java服务实例");
                return false;
            }
            
            // 从catalina.sh中提取JDK路径
            String jdkPath = extractJdkPathFromCatalina(serverInfosOnSameMachine.get(0), isMaster, machineId, ip, logPrefix);
            // Only the first instance's catalina.sh decides the JDK location, and that single path
            // is used for the whole machine.
            if (jdkPath == null) {
                return false;
            }
            // From the backup step on, jdkPath is moved away and stays empty until extraction
            // recreates it. That is why later failures restore the backup instead of just
            // returning.
            LoggerUtil.writeInfoLog(logPrefix + "提取到JDK路径: " + jdkPath);
            
            // 备份当前JDK
            if (!backupOriginalJdk(jdkPath, isMaster, machineId, ip, targetId, logPrefix)) {
                return false;
            }
            
            // 传输升级包到服务器
            String targetJdkFile = transferJdkPackage(jdkPath, jdkFile, fileName, isMaster, machineId, ip, targetId, logPrefix);
            // A null result means the transfer failed. transferJdkPackage has already restored the
            // backup in that case, so no restore is done here.
            if (targetJdkFile == null) {
                return false;
            }
            
            // 解压JDK升级包
            if (!extractJdkPackage(jdkPath, targetJdkFile, isMaster, machineId, ip, targetId, logPrefix)) {
                // A failed extraction deletes whatever partial result sits at jdkPath and moves
                // the backed-up directory back into place.
                restoreOriginalJdk(jdkPath, isMaster, machineId, logPrefix);
                return false;
            }
            
            // 更新JVM参数
            LoggerUtil.writeInfoLog(logPrefix + "开始更新JVM参数");
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在更新JVM参数 " + ip);
            // Errors in individual catalina.sh files are logged inside this call and do not change
            // the true result returned below.
            updateJvmParametersForLinuxServer(serverInfosOnSameMachine, machineId, ip, isMaster, logPrefix);
            
            // 如果是远程传输，删除目标目录下的升级包文件
            if (!isMaster && !targetJdkFile.equals(jdkFile)) {
                RemoteFileUtil.deleteFileForMachineId(targetJdkFile, machineId);
            }
            
            LoggerUtil.writeInfoLog(logPrefix + "Linux JDK升级完成");
            return true;
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "Linux JDK升级过程发生异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Windows服务器JDK升级逻辑
     */
    private boolean upgradeJdkForWindowsServer(ServerInfo serverInfo, String jdkFile, String fileName, 
                                             String targetId, String logPrefix) {
        try {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String ip = machineInfo.getIp();
            String machineId = machineInfo.getId();
            // Same order of steps as the Linux path, with the locating and extraction steps
            // replaced by Windows equivalents.
            boolean isMaster = machineInfoManager.isMasterMonitor(machineId);
            
            // 获取该服务器上的所有服务实例
            List<ServerInfo> serverInfosOnSameMachine = getServerInfosOnSameMachine(ip);
            if (serverInfosOnSameMachine.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未找到服务器上的Java服务实例");
                return false;
            }
            
            // 从注册表中提取JDK路径
            String jdkPath = extractJdkPathFromWindowsRegistry(serverInfosOnSameMachine.get(0), isMaster, machineId, ip, logPrefix);
            // On Windows the JDK path comes from the service's registry settings through a
            // PowerShell query, rather than from a script file.
            if (jdkPath == null) {
                return false;
            }
            LoggerUtil.writeInfoLog(logPrefix + "从注册表提取到JDK路径: " + jdkPath);
            
            // 备份当前JDK
            if (!backupOriginalJdk(jdkPath, isMaster, machineId, ip, targetId, logPrefix)) {
                return false;
            }
            
            // 传输升级包到服务器
            String targetJdkFile = transferJdkPackage(jdkPath, jdkFile, fileName, isMaster, machineId, ip, targetId, logPrefix);
            if (targetJdkFile == null) {
                return false;
            }
            
            // 解压JDK升级包 (Windows使用PowerShell的Expand-Archive)
            if (!extractJdkPackageForWindows(jdkPath, targetJdkFile, isMaster, machineId, ip, targetId, logPrefix)) {
                // No rename or existence check follows the Windows extraction. Whatever directory
                // the archive creates under the parent is what the services will find at jdkPath.
                restoreOriginalJdk(jdkPath, isMaster, machineId, logPrefix);
                return false;
            }
            
            // 更新Windows注册表中的JVM参数
            LoggerUtil.writeInfoLog(logPrefix + "开始更新Windows注册表JVM参数");
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在更新注册表JVM参数 " + ip);
            // Updates both registry option values for every service on the machine. Failures are
            // logged per value and do not change the true result.
            updateJvmParametersForWindowsServer(serverInfosOnSameMachine, machineId, ip, isMaster, logPrefix);
            
            // 如果是远程传输，删除目标目录下的升级包文件
            if (!isMaster && !targetJdkFile.equals(jdkFile)) {
                RemoteFileUtil.deleteFileForMachineId(targetJdkFile, machineId);
            }
            
            LoggerUtil.writeInfoLog(logPrefix + "Windows JDK升级完成");
            return true;
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "Windows JDK升级过程发生异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 获取指定IP服务器上的所有Java服务实例
     */
    private List<ServerInfo> getServerInfosOnSameMachine(String ip) {
        // Re-fetches the list and skips entries without machine info, as upgradeMiddleware does.
        // IPs are compared by exact string equality.
        return serverInfoManager.getAllE10JavaServerInfos().stream()
                .filter(server -> server != null && server.getMachineInfo() != null)
                .filter(server -> ip.equals(server.getMachineInfo().getIp()))
                .collect(Collectors.toList());
    }
    
    /**
     * 从catalina.sh文件中提取JDK路径 (Linux)
     */
    private String extractJdkPathFromCatalina(ServerInfo serverInfo, boolean isMaster, String machineId, String ip, String logPrefix) {
        try {
            // 读取catalina.sh文件
            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
            // The script path is always installPath/bin/catalina.sh, with the install path
            // normalized to Linux form first.
            String catalinaFile = installPath + File.separator + "bin" + File.separator + "catalina.sh";
            String catalinaContent;
            
            if (isMaster) {
                if (!FileUtil.exist(catalinaFile)) {
                    LoggerUtil.writeInfoLog(logPrefix + "catalina.sh文件不存在: " + catalinaFile);
                    return null;
                }
                catalinaContent = FileUtil.readUtf8String(catalinaFile);
            } else {
                // Existence is checked by IP while the content is read by machine id, so both
                // identifiers must resolve to the same host.
                if (!RemoteFileUtil.existsSafe(catalinaFile, ip)) {
                    LoggerUtil.writeInfoLog(logPrefix + "远程catalina.sh文件不存在: " + catalinaFile);
                    return null;
                }
                catalinaContent = RemoteFileUtil.read(catalinaFile, machineId);
            }
            
            // 使用统一的JDK路径提取工具
            Optional<String> jdkPathOpt = JdkPathExtractor.extractJdkPath(catalinaContent);
            // An empty Optional means the extractor found no JDK setting in the script content,
            // and the caller then skips this machine.
            if (!jdkPathOpt.isPresent()) {
                LoggerUtil.writeInfoLog(logPrefix + "无法从catalina.sh中提取JDK路径");
                return null;
            }
            
            return jdkPathOpt.get();
            
        } catch (Exception e) {
            // Read or parse errors also yield null, which the caller treats the same as a missing
            // path.
            LoggerUtil.writeErrorLog(e, logPrefix + "提取JDK路径时发生异常: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 从Windows注册表中提取JDK路径
     */
    private String extractJdkPathFromWindowsRegistry(ServerInfo serverInfo, boolean isMaster, String machineId, String ip, String logPrefix) {
        try {
            String serverName = serverInfo.getServerName();
            
            // 获取查询JDK路径的PowerShell命令
            String jdkPathCommand = WindowsJvmParameterUpdater.getJdkPathCommand(serverName, isMaster, ip);
            String jdkPath;
            
            // Local queries run in-process through the PowerShell library. Remote ones wrap the
            // same command in powershell.exe -Command and post it to the remote command endpoint.
            if (isMaster) {
                // 本地执行
                jdkPath = PowerShell.executeSingleCommand(jdkPathCommand).getCommandOutput();
                // Trimmed so that trailing newlines or spaces in the command output do not become
                // part of the path. A null output stays null and is rejected below as blank.
                jdkPath = jdkPath != null ? jdkPath.trim() : null;
            } else {
                // 远程执行
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("command", "powershell.exe -Command \"" + jdkPathCommand + "\"");
                String response = HttpClient.doPostSecurity("execCommand", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
                
                if (StrUtil.isBlank(response)) {
                    LoggerUtil.writeInfoLog(logPrefix + "远程执行PowerShell命令失败");
                    return null;
                }
                
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                // Success requires a status of exactly 1; a missing status or any other value is a
                // failure, and data then holds the message to log. A non-integer status throws
                // ClassCastException, which the outer catch turns into null.
                if (status == null || status != 1) {
                    LoggerUtil.writeInfoLog(logPrefix + "远程执行PowerShell命令失败: " + result.get("data"));
                    return null;
                }
                
                // On success, data carries the command output, which is taken as the JDK path.
                jdkPath = (String) result.get("data");
                jdkPath = jdkPath != null ? jdkPath.trim() : null;
            }
            
            if (StrUtil.isBlank(jdkPath)) {
                LoggerUtil.writeInfoLog(logPrefix + "无法从注册表中获取JDK路径");
                return null;
            }
            
            return jdkPath;
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "从注册表提取JDK路径时发生异常: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 备份原始JDK目录
     */
    private boolean backupOriginalJdk(String jdkPath, boolean isMaster, String machineId, String ip, String targetId, String logPrefix) {
        try {
            // The backup name is jdk- followed by a yyyyMMddHHmm stamp, which has minute
            // resolution. Two backups started in the same minute therefore get the same name.
            String bakName = "jdk-" + DateUtil.format(new Date(), "yyyyMMddHHmm");
            LoggerUtil.writeInfoLog(logPrefix + "正在备份JDK到 " + bakName);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在备份JDK " + ip);
            
            // For a deeper path such as /opt/java/jdk the root is /opt, giving
            // /opt/jdk-update-bak/jdk-<stamp>. A path with a single element, such as /jdk, backs
            // up under /.
            String rootDirectory = Paths.get(jdkPath).getNameCount() > 1 ? getRootDirectory(jdkPath) : "/";
            String backupDir = rootDirectory + File.separator + "jdk-update-bak";
            String targetBackupDir = backupDir + File.separator + bakName;
            
            if (isMaster) {
                FileUtil.mkdir(backupDir);
                // Move with overwrite relocates the whole JDK directory rather than copying it.
                // Nothing remains at jdkPath until extraction fills it again.
                FileUtil.move(new File(jdkPath), new File(targetBackupDir), true);
            } else {
                RemoteFileUtil.createDir(machineId, backupDir);
                // The remote move reports success as a boolean. A false result ends this machine's
                // upgrade before anything is transferred.
                boolean moved = RemoteFileUtil.moveFile(jdkPath, targetBackupDir, machineId);
                if (!moved) {
                    LoggerUtil.writeInfoLog(logPrefix + "备份JDK失败");
                    return false;
                }
            }
            
            // Set only after the move succeeds, and overwritten by each machine's backup. A
            // restore therefore refers to the machine most recently backed up.
            lastBackupDir = targetBackupDir;
            LoggerUtil.writeInfoLog(logPrefix + "JDK备份完成: " + targetBackupDir);
            return true;
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "备份JDK时发生异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 将备份的JDK目录移回原路径
     */
    private void restoreOriginalJdk(String jdkPath, boolean isMaster, String machineId, String logPrefix) {
        // First clears whatever is at jdkPath, then moves the directory named by lastBackupDir
        // back to jdkPath. Locally the move overwrites; remotely a failed move is logged and the
        // method returns.
        try {
            if (isMaster) {
                if (FileUtil.exist(jdkPath)) {
                    FileUtil.del(jdkPath);
                }
                FileUtil.move(new File(lastBackupDir), new File(jdkPath), true);
            } else {
                // The remote delete runs without an existence check, unlike the local branch.
                RemoteFileUtil.deleteFileForMachineId(jdkPath, machineId);
                if (!RemoteFileUtil.moveFile(lastBackupDir, jdkPath, machineId)) {
                    LoggerUtil.writeInfoLog(logPrefix + "恢复原JDK失败");
                    return;
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "已恢复原JDK: " + jdkPath);
        } catch (Exception e) {
            // Errors are only logged. Callers return false for the machine whether or not the
            // restore worked.
            LoggerUtil.writeErrorLog(e, logPrefix + "恢复原JDK时发生异常: " + e.getMessage());
        }
    }
    
    /**
     * 传输JDK升级包到远程服务器
     */
    private String transferJdkPackage(String jdkPath, String jdkFile, String fileName, boolean isMaster, String machineId, String ip, String targetId, String logPrefix) {
        try {
            String parentPath = new File(jdkPath).getParent();
            // The package goes into the JDK's parent directory, so /opt/java/jdk gives
            // /opt/java/<fileName>. That is the same directory the archive is later extracted
            // into.
            String targetJdkFile = parentPath + File.separator + fileName;
            
            if (!isMaster) {
                // 远程传输
                LoggerUtil.writeInfoLog(logPrefix + "开始传输JDK升级包到远程服务器");
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在传输JDK升级包 " + ip);
                
                boolean copied = RemoteFileUtil.copyFileForMachineId(jdkFile, targetJdkFile, machineId);
                if (!copied) {
                    LoggerUtil.writeInfoLog(logPrefix + "传输JDK升级包失败");
                    // Restored here because the backup has already moved the JDK away, and the
                    // caller returns on null without restoring again.
                    restoreOriginalJdk(jdkPath, isMaster, machineId, logPrefix);
                    return null;
                }
                LoggerUtil.writeInfoLog(logPrefix + "JDK升级包传输完成");
            } else {
                // On the master the package path under the temporary upgrade directory is used as
                // is. This makes the caller's cleanup condition see it as equal to jdkFile and
                // skip deletion.
                targetJdkFile = jdkFile; // 本地直接使用原路径
            }
            
            return targetJdkFile;
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "传输JDK升级包时发生异常: " + e.getMessage());
            restoreOriginalJdk(jdkPath, isMaster, machineId, logPrefix);
            return null;
        }
    }
    
    /**
     * 解压JDK升级包 (Linux)
     */
    private boolean extractJdkPackage(String jdkPath, String targetJdkFile, boolean isMaster, String machineId, String ip, String targetId, String logPrefix) {
        try {
            LoggerUtil.writeInfoLog(logPrefix + "开始解压JDK升级包");
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在解压 JDK " + ip);
            
            String parentPath = new File(jdkPath).getParent();
            // tar -z reads a gzip-compressed tarball and -C extracts into the parent directory,
            // for example tar -zxf /opt/java/pkg.tar.gz -C /opt/java.
            String cmd = String.format("tar -zxf %s -C %s", targetJdkFile, parentPath);
            LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: " + cmd);
            
            if (isMaster) {
                // The local command's result is not inspected. Success is judged by the existence
                // check on the extracted directory below.
                CommandUtil.execSystemCommand(cmd);
            } else {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("command", cmd);
                // The remote command counts as successful only for a non-blank response whose
                // status is 1. Anything else returns false, and the caller then restores the
                // backup.
                String response = HttpClient.doPostSecurity("execCommand", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
                
                if (StrUtil.isBlank(response)) {
                    LoggerUtil.writeInfoLog(logPrefix + "远程执行解压命令失败");
                    return false;
                }
                
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == null || status != 1) {
                    LoggerUtil.writeInfoLog(logPrefix + "远程执行解压命令失败: " + result.get("data"));
                    return false;
                }
            }
            
            // 重命名解压后的JDK目录
            String jdkDirName = new File(jdkPath).getName();
            // The archive must unpack to a top-level directory named jdk. If the original was
            // /opt/java/jdk1.8, the extracted /opt/java/jdk is renamed to jdk1.8 so the scripts
            // keep pointing at the same path.
            String extractedJdkPath = parentPath + File.separator + "jdk";
            boolean jdkExists;
            
            if (isMaster) {
                jdkExists = FileUtil.exist(extractedJdkPath);
            } else {
                jdkExists = RemoteFileUtil.existsSafe(extractedJdkPath, ip);
            }
            
            // If no jdk directory appears, the archive used a different top-level name. Returning
            // false makes the caller restore the backup.
            if (!jdkExists) {
                LoggerUtil.writeInfoLog(logPrefix + "解压后的jdk目录不存在");
                return false;
            }
            
            if (isMaster) {
                // Locally only the last name element changes, since the directory stays in
                // parentPath. If jdkPath itself ends in jdk, the extracted directory is already
                // jdkPath.
                FileUtil.rename(new File(extractedJdkPath), jdkDirName, true);
            } else {
                // Remotely the rename is done as a move from parent/jdk to the full jdkPath.
                boolean renamed = RemoteFileUtil.moveFile(extractedJdkPath, jdkPath, machineId);
                if (!renamed) {
                    LoggerUtil.writeInfoLog(logPrefix + "重命名JDK目录失败");
                    return false;
                }
            }
            
            LoggerUtil.writeInfoLog(logPrefix + "重命名解压后的JDK目录完成");
            return true;
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "解压JDK升级包时发生异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 解压JDK升级包 (Windows)
     */
    private boolean extractJdkPackageForWindows(String jdkPath, String targetJdkFile, boolean isMaster, String machineId, String ip, String targetId, String logPrefix) {
        try {
            LoggerUtil.writeInfoLog(logPrefix + "开始解压Windows JDK升级包");
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在解压 Windows JDK " + ip);
            
            String parentPath = new File(jdkPath).getParent();
            // Expand-Archive unpacks zip archives. The paths are single-quoted inside the
            // double-quoted -Command argument, and -Force lets extracted files replace existing
            // ones in the parent directory.
            String cmd = String.format("powershell.exe -Command \"Expand-Archive -Path '%s' -DestinationPath '%s' -Force\"", targetJdkFile, parentPath);
            LoggerUtil.writeInfoLog(logPrefix + "执行Windows解压命令: " + cmd);
            
            if (isMaster) {
                // The local PowerShell result is not checked, so only an exception counts as
                // failure here.
                PowerShell.executeSingleCommand(cmd);
            } else {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("command", cmd);
                // Same status check as the Linux extraction: a blank response or a status other
                // than 1 returns false.
                String response = HttpClient.doPostSecurity("execCommand", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
                
                if (StrUtil.isBlank(response)) {
                    LoggerUtil.writeInfoLog(logPrefix + "远程执行Windows解压命令失败");
                    return false;
                }
                
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == null || status != 1) {
                    LoggerUtil.writeInfoLog(logPrefix + "远程执行Windows解压命令失败: " + result.get("data"));
                    return false;
                }
            }
            
            LoggerUtil.writeInfoLog(logPrefix + "Windows JDK解压完成");
            return true;
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "解压Windows JDK升级包时发生异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 更新Linux服务器上所有服务的JVM参数
     */
    private void updateJvmParametersForLinuxServer(List<ServerInfo> serverInfos, String machineId, String ip, boolean isMaster, String logPrefix) {
        try {
            LoggerUtil.writeInfoLog(logPrefix + "在服务器上找到 " + serverInfos.size() + " 个Tomcat实例需要更新JVM参数");
            
            // Each instance's own catalina.sh is rewritten, so every Tomcat on the machine gets
            // the updated parameters, not just the one used to locate the JDK.
            for (ServerInfo serverInfo : serverInfos) {
                String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
                String catalinaFile = installPath + File.separator + "bin" + File.separator + "catalina.sh";
                String serverName = serverInfo.getServerName();
                
                // 验证catalina.sh文件存在
                boolean catalinaExists;
                if (isMaster) {
                    catalinaExists = FileUtil.exist(catalinaFile);
                } else {
                    catalinaExists = RemoteFileUtil.existsSafe(catalinaFile, ip);
                }
                
                // A missing script skips only that instance, and the loop continues with the next
                // one.
                if (!catalinaExists) {
                    LoggerUtil.writeInfoLog(logPrefix + "服务 " + serverName + " 的catalina.sh文件不存在，跳过: " + catalinaFile);
                    continue;
                }
                
                LoggerUtil.writeInfoLog(logPrefix + "开始更新服务 " + serverName + " 的JVM参数");
                
                // 读取原始内容
                String originalContent;
                if (isMaster) {
                    originalContent = FileUtil.readUtf8String(catalinaFile);
                } else {
                    originalContent = RemoteFileUtil.read(catalinaFile, machineId);
                }
                
                // 使用统一的工具类更新JVM参数
                String updatedContent = JvmParameterUpdater.updateJvmParameters(originalContent);
                
                // 写回文件
                if (isMaster) {
                    // The file is replaced in place with the rewritten content. No copy of the
                    // previous script is kept by this method.
                    FileUtil.writeUtf8String(updatedContent, catalinaFile);
                } else {
                    RemoteFileUtil.writeToFile(catalinaFile, updatedContent, machineId);
                }
                
                LoggerUtil.writeInfoLog(logPrefix + "服务 " + serverName + " 的JVM参数更新完成");
            }
            
            LoggerUtil.writeInfoLog(logPrefix + "所有Tomcat实例的JVM参数更新完成");
            
        } catch (Exception e) {
            // An exception stops the remaining instances but is swallowed here, so the machine is
            // still reported as upgraded.
            LoggerUtil.writeErrorLog(e, logPrefix + "更新Linux JVM参数时发生异常: " + e.getMessage());
        }
    }
    
    /**
     * 更新Windows服务器上所有服务的注册表JVM参数
     */
    private void updateJvmParametersForWindowsServer(List<ServerInfo> serverInfos, String machineId, String ip, boolean isMaster, String logPrefix) {
        try {
            LoggerUtil.writeInfoLog(logPrefix + "在Windows服务器上找到 " + serverInfos.size() + " 个服务需要更新注册表JVM参数");
            
            // Each service gets two independent registry updates. A failure in the first does not
            // prevent the second, because each helper catches its own exceptions.
            for (ServerInfo serverInfo : serverInfos) {
                String serverName = serverInfo.getServerName();
                LoggerUtil.writeInfoLog(logPrefix + "开始更新Windows服务 " + serverName + " 的注册表JVM参数");
                
                // 更新Options参数
                updateWindowsRegistryOptions(serverName, isMaster, machineId, ip, logPrefix);
                
                // 更新Options9参数
                updateWindowsRegistryOptions9(serverName, isMaster, machineId, ip, logPrefix);
                
                LoggerUtil.writeInfoLog(logPrefix + "Windows服务 " + serverName + " 的注册表JVM参数更新完成");
            }
            
            LoggerUtil.writeInfoLog(logPrefix + "所有Windows服务的注册表JVM参数更新完成");
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "更新Windows注册表JVM参数时发生异常: " + e.getMessage());
        }
    }
    
    /**
     * 更新Windows注册表中的Options参数
     */
    private void updateWindowsRegistryOptions(String serverName, boolean isMaster, String machineId, String ip, String logPrefix) {
        // Performs a read-modify-write on one registry value: it queries the current Options,
        // parses the PowerShell array output into strings, lets WindowsJvmParameterUpdater adjust
        // them, and writes the full array back.
        try {
            // 获取当前的Options参数
            String getOptionsCmd = WindowsJvmParameterUpdater.getOptionsCommand(serverName, isMaster, ip);
            String currentOptionsOutput;
            
            if (isMaster) {
                currentOptionsOutput = PowerShell.executeSingleCommand(getOptionsCmd).getCommandOutput();
            } else {
                // A remote failure here throws before the write step, so the registry value is
                // left unchanged and the error is logged below.
                currentOptionsOutput = executeRemotePowerShellCommand(getOptionsCmd, ip, logPrefix);
            }
            
            // 解析并更新参数
            String[] currentOptions = WindowsJvmParameterUpdater.parsePowerShellArray(currentOptionsOutput);
            String[] updatedOptions = WindowsJvmParameterUpdater.updateOptions(currentOptions);
            
            // 写回注册表
            String setOptionsCmd = WindowsJvmParameterUpdater.getSetOptionsCommand(serverName, updatedOptions, isMaster, ip);
            
            if (isMaster) {
                PowerShell.executeSingleCommand(setOptionsCmd);
            } else {
                executeRemotePowerShellCommand(setOptionsCmd, ip, logPrefix);
            }
            
            LoggerUtil.writeInfoLog(logPrefix + "Windows服务 " + serverName + " 的Options参数更新完成");
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "更新Windows Options参数时发生异常: " + e.getMessage());
        }
    }
    
    /**
     * 更新Windows注册表中的Options9参数
     */
    private void updateWindowsRegistryOptions9(String serverName, boolean isMaster, String machineId, String ip, String logPrefix) {
        // Same read-parse-update-write sequence as updateWindowsRegistryOptions, applied to the
        // Options9 value with its own update rule.
        try {
            // 获取当前的Options9参数
            String getOptions9Cmd = WindowsJvmParameterUpdater.getOptions9Command(serverName, isMaster, ip);
            String currentOptions9Output;
            
            if (isMaster) {
                currentOptions9Output = PowerShell.executeSingleCommand(getOptions9Cmd).getCommandOutput();
            } else {
                currentOptions9Output = executeRemotePowerShellCommand(getOptions9Cmd, ip, logPrefix);
            }
            
            // 解析并更新参数
            String[] currentOptions9 = WindowsJvmParameterUpdater.parsePowerShellArray(currentOptions9Output);
            String[] updatedOptions9 = WindowsJvmParameterUpdater.updateOptions9(currentOptions9);
            
            // 写回注册表
            String setOptions9Cmd = WindowsJvmParameterUpdater.getSetOptions9Command(serverName, updatedOptions9, isMaster, ip);
            
            if (isMaster) {
                PowerShell.executeSingleCommand(setOptions9Cmd);
            } else {
                executeRemotePowerShellCommand(setOptions9Cmd, ip, logPrefix);
            }
            
            LoggerUtil.writeInfoLog(logPrefix + "Windows服务 " + serverName + " 的Options9参数更新完成");
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "更新Windows Options9参数时发生异常: " + e.getMessage());
        }
    }
    
    /**
     * 执行远程PowerShell命令
     */
    private String executeRemotePowerShellCommand(String command, String ip, String logPrefix) throws Exception {
        // Unlike the inline remote calls elsewhere, failures here throw instead of returning null
        // or false. Each caller's own catch decides what happens next.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("command", "powershell.exe -Command \"" + command + "\"");
        String response = HttpClient.doPostSecurity("execCommand", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
        
        if (StrUtil.isBlank(response)) {
            throw new Exception("远程执行PowerShell命令失败");
        }
        
        JSONObject result = JSON.parseObject(response);
        Integer status = (Integer) result.get("status");
        if (status == null || status != 1) {
            throw new Exception("远程执行PowerShell命令失败: " + result.get("data"));
        }
        
        // Returns the raw data field, which the Options helpers parse as the command output. The
        // cast throws if data is not a string.
        return (String) result.get("data");
    }

    /**
     * 异步停止所有服务实例，最多等待10分钟。
     * @param serversToStop 需要停止的服务器列表
     */
    private void stopServices(List<ServerInfo> serversToStop) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止 {} 个服务...", serversToStop.size());

        // Creates one task per list entry, including several entries for the same machine. All
        // tasks run on the shared five-thread pool.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (final ServerInfo server : serversToStop) {
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    Map<String, Object> body = new HashMap<>();
                    // The stop request body carries only the service id.
                    body.put("id", server.getId()); // 使用服务器ID

                    // 注意：这里调用的是同步方法，但我们在异步线程中调用它
                    boolean stopped = ServerAction.getInstance().stopServer(body);
                    // Each task keeps its pool thread for ten seconds after the stop call returns,
                    // whatever the result, before it counts as done.
                    Thread.sleep(10000);

                    if (stopped) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已停止。", server.getServerName());
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能停止服务 {} 或超时。", server.getServerName());
                    }

                } catch (Exception e) {
                    // Exceptions inside a task are logged and swallowed, so every task completes
                    // normally and allOf never fails because of them.
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "停止服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                }
            }, executorService); // 提交到我们管理的线程池
            futures.add(future);
        }

        try {
            // 等待所有服务停止操作完成，但设置一个较长的超时
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            // A separate single-thread scheduler fails the combined future after ten minutes, and
            // join then throws a CompletionException wrapping that TimeoutException. Tasks still
            // running are not cancelled and continue in the pool.
            ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                allFutures.completeExceptionally(new TimeoutException("等待服务停止超时"));
            }, 10, TimeUnit.MINUTES); // 使用10分钟作为超时

            try {
                allFutures.join();
                // 如果执行到这里，说明在超时前所有任务都完成了
                timeoutFuture.cancel(false);
            } finally {
                // Shut down in finally so the scheduler thread is released whether join returns or
                // throws.
                timeoutExecutor.shutdownNow();
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务停止操作已完成。");
        } catch (CompletionException e) {
            // Both a timeout and any other failure are logged and swallowed, so the upgrade
            // continues to the per-machine steps.
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务停止时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务停止时发生错误: {}。继续后续操作。", e.getMessage());
            }
        }
    }

    /**
     * 异步启动所有服务实例，最多等待10分钟。
     * @param serversToStart 需要启动的服务器列表
     */
    private void startServices(List<ServerInfo> serversToStart) {
        // Mirrors stopServices: parallel tasks on the shared pool, a ten-second pause per task, a
        // ten-minute overall wait, and failures only logged.
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动 {} 个服务...", serversToStart.size());

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (final ServerInfo server : serversToStart) {
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                try {
                    // Unlike the stop call, the start call receives the whole ServerInfo rather
                    // than an id map.
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    // 注意：这里调用的是同步方法，但我们在异步线程中调用它
                    boolean started = ServerAction.getInstance().startServer(server);
                    Thread.sleep(10000);

                    if (started) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已启动。", server.getServerName());
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能启动服务 {} 或超时。", server.getServerName());
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "启动服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                }
            }, executorService); // 提交到我们管理的线程池
            futures.add(future);
        }

        try {
            // 等待所有服务启动操作完成，但设置一个较长的超时
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            // The timeout works as in stopServices: after ten minutes join throws a
            // CompletionException wrapping the TimeoutException, and tasks still running keep
            // going.
            ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                allFutures.completeExceptionally(new TimeoutException("等待服务启动超时"));
            }, 10, TimeUnit.MINUTES); // 使用10分钟作为超时

            try {
                allFutures.join();
                // 如果执行到这里，说明在超时前所有任务都完成了
                timeoutFuture.cancel(false);
            } finally {
                timeoutExecutor.shutdownNow();
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务启动操作已完成。");
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务启动时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务启动时发生错误: {}。继续后续操作。", e.getMessage());
            }
        }
    }

    @Override
    public String getType() {
        // Type key under which this upgrader is identified.
        return "jdk";
    }

}
