/*
 * Upgrades the Tomcat under each E10 Java service on Linux from one tar.gz package. Before
 * starting, it checks that the update-tomcat setting is on and that the package name stays inside
 * the tomcat-update temp directory. upgradeMiddleware stops every service through a shared
 * five-thread pool, then walks the list. On the master monitor machine it moves each install aside
 * as a backup, unpacks the package in its place, carries over webapps, catalina.sh and server.xml,
 * and moves the backup back on any failure. On other machines it ships the package to the agent
 * and calls that agent's upgradeMiddleware endpoint. Progress goes to the log and to the websocket
 * target, and the whole list is started again at the end.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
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
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.TomcatScriptUpdater;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * @Description: Tomcat中间件升级实现类
 */
public class TomcatUpgrader implements MiddlewareUpgrader {
    /**
     * Used only to tell whether a service's machine is the master monitor, which picks between the
     * local and the remote upgrade branch.
     */
    MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    /**
     * Supplies the list of E10 Java services that are stopped, upgraded and started again.
     */
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    /**
     * Shared by stopServices and startServices, so at most five stop or start tasks run at once,
     * across calls to this instance.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Prefix for the stop and start log lines; upgradeMiddleware builds a per-service prefix
     * instead.
     */
    private static final String LOG_PREFIX = "TomcatUpgrader: ";

    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog("开始执行Tomcat升级环境检查");

        LoggerUtil.writeInfoLog("Tomcat升级环境检查完成");
    }

    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        if (SystemUtil.getOsInfo().isWindows()) {
            throw new BaseException("500", "暂不支持 win 环境升级");
        }
        // A missing or empty setting becomes "0", so the upgrade runs only when the setting is
        // exactly "1".
        String updateTomcat = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-tomcat"), "0");
        if (!"1".equals(updateTomcat)) {
            throw new BaseException("500", "未开启Tomcat升级，不允许升级");
        }

        LoggerUtil.writeInfoLog("开始执行Tomcat中间件升级，升级包: " + fileName);
        // The path is built before the name is validated, but it is used only after
        // isPackageInUpdateDir accepts the name. Both use the same TEMP_DIR_PATH + "tomcat-update"
        // base.
        String tomcatFile = ConfigPath.TEMP_DIR_PATH + "tomcat-update" + File.separator + fileName;
        if (!isPackageInUpdateDir(fileName)) {
            String errorMsg = "升级包文件名不合法: " + fileName;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        if (!FileUtil.exist(tomcatFile)) {
            String errorMsg = "升级包文件不存在: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        LoggerUtil.writeInfoLog("升级包文件存在，路径: " + tomcatFile);

        // 1. 获取所有E10-java服务信息
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在获取所有E10服务信息");

        // This one list drives all three phases, stop, per-service upgrade and start, so every
        // listed service is restarted, whether it was upgraded, skipped or failed.
        List<ServerInfo> allE10JavaServerInfos = serverInfoManager.getAllE10JavaServerInfos();
        LoggerUtil.writeInfoLog("获取到 " + allE10JavaServerInfos.size() + " 个E10服务需要升级");

        // 2. 停止所有服务
        LoggerUtil.writeInfoLog("准备停止所有E10服务");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始停止全部 E10 服务");
        // Stopping everything first means no Tomcat is running from a directory while it is moved,
        // deleted or replaced below. Stop failures and the ten-minute timeout are only logged, so
        // the loop runs regardless.
        stopServices(allE10JavaServerInfos);

        // 3. 逐个处理Tomcat服务
        LoggerUtil.writeInfoLog("开始逐个处理Tomcat服务");
        int successCount = 0;
        int failedCount = 0;
        List<String> failedServers = new ArrayList<>();

        for (ServerInfo serverInfo : allE10JavaServerInfos) {
            String serverName = serverInfo.getServerName();
            // Gateway services are skipped without being counted as success or failure, yet they
            // were stopped above and are started below, and they count in the summary total.
            if (serverName.contains("gateway")) {
                continue;
            }
            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            // For an install path such as /opt/e10/tomcat1, parentPath is /opt/e10 and dirName is
            // tomcat1. The package is unpacked into parentPath and must yield a top-level tomcat
            // directory, which is renamed to dirName.
            String parentPath = FileUtil.getParent(installPath, 1);
            String dirName = new File(installPath).getName();
            String ip = machineInfo.getIp();

            String logPrefix = "服务[" + dirName + "] IP[" + ip + "]: ";
            LoggerUtil.writeInfoLog(logPrefix + "开始处理");
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);

            // A non-null backupDir tells the finally block that the original tree has been moved
            // away and must be put back. It is reset to null only after a full local success.
            String backupDir = null;
            try {
                // 判断当前服务器是本地服务还是远程服务
                if (machineInfoManager.isMasterMonitor(machineInfo.getId())) {
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为主节点，本地处理");

                    // 备份原服务
                    String bakName = dirName + "-" + DateUtil.format(new Date(), "yyyyMMddHHmm");
                    LoggerUtil.writeInfoLog(logPrefix + "正在备份服务到 " + bakName);
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在备份服务 " + dirName + " ip " + ip);

                    // This check runs before anything is moved, so backupDir is still null and the
                    // finally block restores nothing.
                    if (!FileUtil.exist(installPath)) {
                        String errorMsg = logPrefix + "安装路径不存在: " + installPath;
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // For /opt/e10/tomcat1 the root is /opt, so the backup goes to
                    // /opt/tomcat-update-bak/<bakName>, outside the parent directory the package
                    // is unpacked into.
                    String rootDirectory = getRootDirectory(installPath);

                    FileUtil.mkdir(rootDirectory + File.separator + "tomcat-update-bak");
                    String targetDir = rootDirectory + File.separator + "tomcat-update-bak" + File.separator + bakName;
                    // After this move installPath no longer exists, and the original tree lives
                    // only at targetDir. Any failure below moves it back to installPath. The
                    // backup name has minute resolution, so a second run in the same minute reuses
                    // targetDir, and the move overwrites it.
                    FileUtil.move(new File(installPath), new File(targetDir), true);
                    // Set only after the move returns, so if the move itself throws, the finally
                    // block does not try to restore from a backup that was never made.
                    backupDir = targetDir;
                    LoggerUtil.writeInfoLog(logPrefix + "服务备份完成: " + targetDir);

                    // 解压升级包
                    LoggerUtil.writeInfoLog(logPrefix + "开始解压Tomcat升级包");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在解压 Tomcat " + dirName + " ip " + ip);
                    // This string is only logged. The real extraction passes the same arguments to
                    // tar directly, with no shell in between.
                    String cmd = String.format("tar -zxf %s -C %s", tomcatFile, parentPath);
                    LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: " + cmd);
                    // A non-zero tar exit is logged but not thrown, so a failed unpack shows up as
                    // the missing tomcat directory checked next. That check's continue still runs
                    // the finally block and restores the backup.
                    extractArchive(tomcatFile, parentPath, logPrefix);

                    LoggerUtil.writeInfoLog(logPrefix + "解压完成，准备重命名");

                    // 重命名目录
                    if (!FileUtil.exist(parentPath + File.separator + "tomcat")) {
                        String errorMsg = logPrefix + "解压后的tomcat目录不存在";
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // Renaming tomcat to dirName in the same parent recreates installPath, now
                    // holding the new Tomcat. The overwrite flag is set to true.
                    FileUtil.rename(new File(parentPath + File.separator + "tomcat"), dirName, true);
                    LoggerUtil.writeInfoLog(logPrefix + "重命名解压后的目录完成");

                    // 复制webapps目录
                    LoggerUtil.writeInfoLog(logPrefix + "开始复制webapps目录");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在复制服务文件 " + dirName + " ip " + ip);
                    // The application files are taken from the backup, because installPath now
                    // holds only what the package contained.
                    String oldWebappsPath = targetDir + File.separator + "webapps";
                    if (!FileUtil.exist(oldWebappsPath)) {
                        String errorMsg = logPrefix + "原webapps目录不存在: " + oldWebappsPath;
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    try {
                        // Hutool copies a directory into an existing destination directory as a
                        // child, so the old webapps lands at installPath/webapps. Because override
                        // is true, it overwrites same-named files that came from the package.
                        FileUtil.copy(oldWebappsPath, installPath, true);
                        LoggerUtil.writeInfoLog(logPrefix + "复制webapps目录完成: " + oldWebappsPath + " -> " + installPath);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "复制webapps目录失败: " + e.getMessage();
                        LoggerUtil.writeInfoLog(errorMsg, e);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 复制并修改catalina.sh
                    LoggerUtil.writeInfoLog(logPrefix + "开始处理Tomcat配置文件");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在处理 Tomcat 配置文件 " + dirName + " ip " + ip);
                    String oldCatalinaPath = targetDir + File.separator + "bin" + File.separator + "catalina.sh";
                    String newBinPath = installPath + File.separator + "bin";
                    if (!FileUtil.exist(oldCatalinaPath)) {
                        String errorMsg = logPrefix + "原catalina.sh文件不存在: " + oldCatalinaPath;
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    try {
                        // newBinPath is a directory, so the file is copied in as bin/catalina.sh,
                        // replacing the package's copy. That is the file edited in the next step.
                        FileUtil.copy(oldCatalinaPath, newBinPath, true);
                        LoggerUtil.writeInfoLog(logPrefix + "复制catalina.sh完成: " + oldCatalinaPath + " -> " + newBinPath);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "复制catalina.sh文件失败: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 更新catalina.sh脚本内容
                    LoggerUtil.writeInfoLog(logPrefix + "开始更新catalina.sh脚本");
                    try {
                        // Edits the copy just placed in the new bin directory; the backed-up
                        // script is left untouched.
                        TomcatScriptUpdater.updateCatalinaScript(installPath + File.separator + "bin" + File.separator + "catalina.sh");
                        LoggerUtil.writeInfoLog(logPrefix + "更新catalina.sh脚本成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "更新catalina.sh脚本失败: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 更新server.xml配置文件
                    String oldServerXmlPath = targetDir + File.separator + "conf" + File.separator + "server.xml";
                    String newServerXmlPath = installPath + File.separator + "conf" + File.separator + "server.xml";
                    LoggerUtil.writeInfoLog(logPrefix + "开始更新server.xml配置文件");
                    try {
                        // Receives both the backed-up server.xml and the new one. The new file is
                        // the one that stays in the upgraded tree.
                        TomcatScriptUpdater.updateServerScript(oldServerXmlPath, newServerXmlPath);
                        LoggerUtil.writeInfoLog(logPrefix + "更新server.xml配置文件成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "更新server.xml文件失败: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    LoggerUtil.writeInfoLog(logPrefix + "本地Tomcat升级完成");
                    successCount++;
                    // Clearing backupDir keeps the new tree in place and leaves the original under
                    // tomcat-update-bak instead of moving it back.
                    backupDir = null;


                } else {
                    // 远程节点处理
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为远程节点，通过代理处理");

                    // 传输升级包
                    LoggerUtil.writeInfoLog(logPrefix + "开始传输升级包到远程节点");
                    // The remote branch never sets backupDir, so the finally block restores
                    // nothing for remote machines.
                    List<String> fileList = new ArrayList<>();
                    fileList.add(tomcatFile);
                    try {
                        // Sends the package into parentPath on the remote machine. That is why the
                        // tomcatFile parameter below points at parentPath + fileName rather than
                        // at the local temp path.
                        HttpClient.postUpdateSecurity(ip, false, parentPath, fileList);
                        LoggerUtil.writeInfoLog(logPrefix + "升级包传输成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "传输升级包异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 准备远程调用参数
                    Map<String, Object> params = new HashMap<>();
                    params.put("installPath", installPath);
                    params.put("tomcatFile", parentPath + File.separator + fileName);
                    params.put("targetId", targetId);
                    params.put("ip", ip);

                    // 执行远程升级
                    LoggerUtil.writeInfoLog(logPrefix + "开始执行远程升级");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);
                    String resp;
                    try {
                        LoggerUtil.writeInfoLog(logPrefix + "调用远程升级接口，参数：" + JSON.toJSONString(params));
                        // The last argument is 60 * 1000 * 60 * 24 = 86,400,000, a day in
                        // milliseconds. The loop waits on each remote upgrade before moving to the
                        // next service.
                        resp = HttpClient.doPostSecurity("upgradeMiddleware", "e-monitor-robot-server",
                                ip, params, 889032704, 60 * 1000 * 60 * 24);
                        LoggerUtil.writeInfoLog(logPrefix + "远程升级接口返回：" + resp);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "调用远程升级接口异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // A null or blank reply is counted as a failure and reported as the agent
                    // being lost.
                    if (StrUtil.isBlank(resp)) {
                        String errorMsg = logPrefix + "远程升级失败，代理失联";
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 解析远程升级结果
                    try {
                        JSONObject result = JSON.parseObject(resp);
                        // String.valueOf makes a numeric 1 and a string "1" both pass. A missing
                        // status becomes "null" and counts as a failure.
                        String status = String.valueOf(result.get("status"));
                        // If data is present but not a string, the cast throws, and the catch
                        // below records this as a parse failure even when status was "1".
                        String data = (String) result.get("data");

                        if (!"1".equals(status)) {
                            String errorMsg = logPrefix + "远程升级失败: " + data;
                            LoggerUtil.writeInfoLog(errorMsg);
                            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                            failedCount++;
                            failedServers.add(dirName + "(" + ip + ")");
                            continue;
                        }

                        LoggerUtil.writeInfoLog(logPrefix + "远程升级成功，返回信息: " + data);
                        successCount++;

                    } catch (Exception e) {
                        String errorMsg = logPrefix + "解析远程升级结果异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                }

            } catch (Exception e) {
                String errorMsg = logPrefix + "升级过程发生异常: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                failedCount++;
                failedServers.add(dirName + "(" + ip + ")");
                // This continue, and every continue inside the try, still runs the finally block
                // before the next iteration. A local failure after the backup move is therefore
                // always rolled back.
                continue;
            } finally {
                if (backupDir != null) {
                    // Restore errors are logged inside restoreBackup and not rethrown, so one
                    // failed rollback does not stop the remaining services.
                    restoreBackup(installPath, backupDir, logPrefix);
                }
            }

            // Reached only when a service finished without any continue, which means a local or
            // remote success.
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理服务完毕 " + dirName + " ip " + ip);
        }

        // 输出升级结果统计
        String summaryMsg = String.format("Tomcat升级完成，总共: %d，成功: %d，失败: %d",
                allE10JavaServerInfos.size(), successCount, failedCount);
        // The total is the full list size, including skipped gateway services. With 5 services, 1
        // gateway, 3 successes and 1 failure, the line reads 总共: 5，成功: 3，失败: 1.
        LoggerUtil.writeInfoLog(summaryMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + summaryMsg);

        if (failedCount > 0) {
            String failedMsg = "升级失败的服务: " + String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(failedMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedMsg);
        }

        // Start all stopped services
        LoggerUtil.writeInfoLog("开始启动所有E10服务");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理完毕，开始启动全部 E10 服务");
        // Services that failed locally start from their restored original tree, and upgraded ones
        // start from the new tree.
        startServices(allE10JavaServerInfos);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "等待服务启动完成");

        LoggerUtil.writeInfoLog("Tomcat中间件升级流程完成");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat中间件升级流程完成");
    }

    @Override
    public String getType() {
        // Type key returned by this MiddlewareUpgrader implementation.
        return "tomcat";
    }

    /**
     * Deletes whatever the failed attempt left at installPath, such as a renamed tomcat directory
     * or a partial copy, then moves the backup back into place. Any error is only logged, which
     * can leave the original tree under tomcat-update-bak.
     */
    private static void restoreBackup(String installPath, String backupDir, String logPrefix) {
        try {
            FileUtil.del(installPath);
            FileUtil.move(new File(backupDir), new File(installPath), true);
            LoggerUtil.writeInfoLog(logPrefix + "已从备份恢复: " + backupDir + " -> " + installPath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "从备份恢复失败: " + e.getMessage());
        }
    }

    /**
     * Accepts only a plain file name that resolves directly inside the tomcat-update directory.
     * For example, "pkg.tar.gz" passes, while "sub/pkg.tar.gz", "../pkg.tar.gz", "." and blank
     * names fail because the normalized parent is not the base.
     */
    private static boolean isPackageInUpdateDir(String fileName) {
        if (StrUtil.isBlank(fileName)) {
            return false;
        }
        Path base = Paths.get(ConfigPath.TEMP_DIR_PATH + "tomcat-update").toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        // An absolute fileName replaces the base on resolve, so it passes only if it names a file
        // directly in that same directory.
        return base.equals(resolved.getParent());
    }

    /**
     * Runs tar with an argument list, so paths are passed as single arguments rather than parsed
     * by a shell. Non-zero exits are logged here, not thrown.
     */
    private static void extractArchive(String archive, String destDir, String logPrefix) throws IOException, InterruptedException {
        // Merging stderr into stdout means only one stream has to be drained to keep tar from
        // blocking.
        Process process = new ProcessBuilder("tar", "-zxf", archive, "-C", destDir).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            // The output is read to end-of-stream before waitFor, so tar cannot block on a full
            // pipe buffer while this thread waits for it to exit.
            while ((len = in.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            // The captured output is decoded as UTF-8 and used only in this log line on a non-zero
            // exit.
            LoggerUtil.writeInfoLog(logPrefix + "解压命令退出码: " + exitCode + ", 输出: " + new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Stops the specified list of E10 Java services.
     * <p>
     * This method uses {@link CompletableFuture} to perform service stopping operations concurrently.
     * It calls {@link ServerAction#getInstance()} {@code .stopServer(requestBody)} for each service. The call
     * is treated as successful if it returns {@code true}. This method waits a fixed 10 seconds after each
     * {@code stopServer} call to allow time for service state changes, but the primary success criteria
     * is the return value of {@code stopServer}.
     * </p>
     * <p>
     * A thread pool is used for asynchronous execution, and all stopping operations have a total
     * timeout of 10 minutes. If the timeout is reached, it is logged as an error, but the method
     * continues with subsequent operations without throwing an exception.
     * </p>
     *
     * @param serversToStop The list of {@link ServerInfo} objects representing the services to be stopped.
     */
    private void stopServices(List<ServerInfo> serversToStop) {
        // Only the stop call, its ten-second sleep and the log writes happen inside pool threads;
        // this method blocks until all of them finish or ten minutes pass.
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止 {} 个服务...", serversToStop.size());
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (ServerInfo server : serversToStop) {
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    Map<String, Object> requestBody = new HashMap<>();
                    // The stop call identifies the service by id alone, unlike startServer, which
                    // receives the whole ServerInfo.
                    requestBody.put("id", server.getId());
                    boolean stopped = ServerAction.getInstance().stopServer(requestBody);
                    // The sleep holds a pool thread, so with five threads, 12 services need at
                    // least three rounds, about 30 seconds, before the wait can end.
                    Thread.sleep(10000);
                    if (stopped) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已停止。", server.getServerName());
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能停止服务 {} 或超时。", server.getServerName());
                    }
                } catch (Exception e) {
                    // Each task catches its own exceptions, including an interrupted sleep, so
                    // allOf normally completes without error and per-service failures appear only
                    // in the log.
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "停止服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                }
            }, executorService));
        }
        try {
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                // Completing the combined future only ends the wait in join; tasks still queued or
                // running in the pool go on after the timeout.
                allFutures.completeExceptionally(new TimeoutException("等待服务停止超时"));
            }, 10, TimeUnit.MINUTES);

            try {
                allFutures.join(); // This will block until all CompletableFuture objects are complete or one of them throws an exception.
                timeoutFuture.cancel(false); // All services completed, cancel the timeout task.
            } finally {
                timeoutExecutor.shutdownNow(); // Ensure the scheduler's thread is released.
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务停止操作已完成。");
        } catch (CompletionException e) {
            // join wraps both the timeout and any other exceptional completion in
            // CompletionException, so the cause is checked to tell them apart.
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务停止时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务停止时发生错误: {}。继续后续操作。", e.getMessage());
            }
            // Suppress exception and continue.
        }
    }

    /**
     * Starts the specified list of E10 Java services.
     * <p>
     * This method uses {@link CompletableFuture} to perform service starting operations concurrently.
     * It calls the {@link ServerAction#getInstance()} {@code .startServer(server)} method for each service. The call is treated as successful
     * if it returns {@code true}. While it waits a fixed 10 seconds after each start call for
     * the service to initialize, the return value of {@code startServer} is the primary indicator of success.
     * </p>
     * <p>
     * A thread pool is used for asynchronous execution, and all starting operations have a total
     * timeout of 10 minutes. If the timeout is reached, it is logged as an error, but the method
     * continues with subsequent operations without throwing an exception.
     * </p>
     *
     * @param serversToStart The list of {@link ServerInfo} objects representing the services to be started.
     */
    private void startServices(List<ServerInfo> serversToStart) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动 {} 个服务...", serversToStart.size());
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (ServerInfo server : serversToStart) {
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    // Runs with the same pool and the same ten-second hold per task as the stop
                    // phase.
                    boolean started = ServerAction.getInstance().startServer(server);
                    Thread.sleep(10000);
                    if (started) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已启动。", server.getServerName());
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能启动服务 {} 或超时。", server.getServerName());
                    }
                } catch (Exception e) {
                    // As in stopServices, failures stay inside the task and appear only in the
                    // log.
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "启动服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                }
            }, executorService));
        }

        try {
            // The same timeout scheme as stopServices, using its own one-thread scheduler for this
            // call.
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                // Only the wait is cut short; start tasks still pending in the shared pool keep
                // running after this method returns.
                allFutures.completeExceptionally(new TimeoutException("等待服务启动超时"));
            }, 10, TimeUnit.MINUTES);

            try {
                allFutures.join(); // Blocks until all futures are complete.
                timeoutFuture.cancel(false); // All services completed, cancel the timeout.
            } finally {
                timeoutExecutor.shutdownNow(); // Release the scheduler's thread.
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务启动操作已完成。");
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务启动时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务启动时发生错误: {}。继续后续操作。", e.getMessage());
            }
            // Suppress exception and continue, consistent with the stop behavior.
        }
    }

    /**
     * 获取多级目录路径的根目录部分
     *
     * @param fullPath 完整的路径
     * @return 根目录路径
     */
    public static String getRootDirectory(String fullPath) {
        // Returns "/" plus the first path element, so "/opt/e10/tomcat1" gives "/opt" and the
        // relative "opt/e10" also gives "/opt". A path with no name elements, such as "/", gives
        // "/".
        Path path = Paths.get(fullPath);
        if (path.getNameCount() > 0) {
            return "/" + path.getName(0).toString();
        }
        return "/";
    }
}
