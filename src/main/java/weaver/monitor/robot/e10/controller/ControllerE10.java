package weaver.monitor.robot.e10.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import cn.hutool.core.io.FileUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeroturnaround.zip.ZipUtil;

import weaver.monitor.robot.backup.utils.DiskUtil;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Controller of the E10 plugin: answers the monitor's questions about this machine and the E10
 * servers on it, as {status: 1, data}, and runs here the steps of the whole-system migration that
 * the monitor runs itself for the servers on its own machine (status 0 with msg when one could
 * not be done, unless the monitor reads the status otherwise, as said at the action).
 */
public class ControllerE10 implements PluginController {

    /**
     * The profiler library in the robot's folder that the monitor has the robots delete.
     */
    public static final String ASYNC_PROFILER_LIB = "app/async-profiler/lib/libasyncProfiler.so";

    private static final Logger logger = LogManager.getLogger(ControllerE10.class);

    @Override
    public Map<String, Object> execute(Object object) {
        JSONObject call = (JSONObject) object;
        JSONObject params = call.getJSONObject("params");
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", 1);
        Object data;
        switch (call.getString("action")) {
            case "DISKINFO":
                data = diskInfo();
                break;
            case "getOsProcesses":
                data = osProcesses();
                break;
            case "compareProcessPermissionWithDirUser":
                data = compareProcessPermissionWithDirUser(params.getLong("pid"), params.getString("path"));
                break;
            case "checkDbConnection":
                data = checkDbConnection(params.getString("url"), params.getString("username"), params.getString("password"));
                break;
            case "removeSecondevFile":
                data = removeSecondevFile(JSON.parseArray(params.getString("filePath"), String.class));
                break;
            case "CREATE_JSTACK":
                data = createJstack(params.getString("serverName"));
                break;
            case "DELETE_OS":
                data = FileUtil.del(new File(MonitroConfig.init().resinHome, ASYNC_PROFILER_LIB));
                break;
            case "fixCatalinaShRemoteConfig":
                data = fixCatalinaShRemoteConfig(params.getString("catalinaFilePath"), params.getString("url"), answer);
                break;
            case "replaceCatalinaShConfigAddress":
                data = replaceCatalinaShConfigAddress(params.getString("catalinaFilePath"), params.getString("url"), answer);
                break;
            case "checkSourceIpExistNowEnv":
                data = checkSourceIpExistNowEnv(params.getString("serverName"), params.getString("installPath"), params.getString("ips"), answer);
                break;
            case "migrationE10MicroServer":
                data = migrationE10MicroServer(params, answer);
                break;
            case "e10frontBuildHandler":
                data = e10frontBuildHandler(params.getString("mergeNginxFront"), params.getString("sourceFileName"), params.getString("installPath"), answer);
                break;
            case "handlerLeveldbCfg":
                data = handlerLeveldbCfg(params, answer);
                break;
            case "migrationEndHandlerLevelDb":
                data = new MigrationE10Service().levelDbModify(params.getString("installPath"), params.getString("ip"));
                break;
            case "bakupReplaceConfig":
                data = bakupReplaceConfig(params.getString("installPath"), params.getString("serverName"), params.getString("dataStr"), answer);
                break;
            case "migrationHandlerWeaverImDbMsg":
                data = migrationHandlerWeaverImDbMsg(params, answer);
                break;
            case "dockerMongoUnzip":
                data = dockerMongoUnzip(params.getString("installPath"), answer);
                break;
            case "closeNacosAuthByMigration":
                data = closeNacosAuthByMigration(params.getString("appProFilePath"), answer);
                break;
            case "unInstallAround":
                data = unInstallAround(params.getString("uninstallShell"));
                break;
            case "MIGRATION_SHUTDOWN_PORT":
                data = existing(params.getString("catalina_path"), answer)
                        && NacosBakProperties.replaceShutDown(params.getIntValue("port"), params.getString("catalina_path"));
                break;
            case "MIGRATION_RPC_PORT":
                data = existing(params.getString("catalina_path"), answer)
                        && NacosBakProperties.replaceRpc(params.getIntValue("port"), params.getString("catalina_path"));
                break;
            default:
                throw new IllegalArgumentException("no action " + call.getString("action"));
        }
        answer.put("data", data);
        return answer;
    }

    /**
     * Marks the answer failed (status 0) with what went wrong; answers null, the data of a
     * failed action.
     */
    private static Object failed(Map<String, Object> answer, String msg) {
        answer.put("status", 0);
        answer.put("msg", msg);
        return null;
    }

    /**
     * Whether the file is there; when it is not, the answer is failed with its name.
     */
    private static boolean existing(String path, Map<String, Object> answer) {
        if (new File(path).isFile()) {
            return true;
        }
        failed(answer, "no file " + path);
        return false;
    }

    /**
     * The remote-discovery address of a service's catalina.sh, as the monitor sets it for one on
     * its own machine (MigrationE10Service.remoteConfigReplace). The monitor reads status 1 as
     * "this one could not be changed, do it by hand" (msg says why) and any other as done, so the
     * answer is status 0 once it is changed.
     */
    private static boolean fixCatalinaShRemoteConfig(String catalinaFilePath, String url, Map<String, Object> answer) {
        boolean changed = new MigrationE10Service().remoteConfigReplace(catalinaFilePath, url);
        reportFailure(changed, catalinaFilePath, answer);
        return changed;
    }

    /**
     * The config-centre address of a service's catalina.sh, as the monitor sets it on its own
     * machine (MigrationE10Service.allinoneConfigCenterAddress); a missing catalina.sh is skipped
     * there, so it is done (status 0) here too, and status 1 (with msg) tells of a file that could
     * not be changed, as for fixCatalinaShRemoteConfig.
     */
    private static boolean replaceCatalinaShConfigAddress(String catalinaFilePath, String url, Map<String, Object> answer) {
        if (!new File(catalinaFilePath).isFile()) {
            answer.put("status", 0);
            answer.put("msg", "no file " + catalinaFilePath + ", skipped");
            return false;
        }
        boolean changed = new MigrationE10Service().allinoneConfigCenterAddress(catalinaFilePath, url);
        reportFailure(changed, catalinaFilePath, answer);
        return changed;
    }

    private static void reportFailure(boolean changed, String catalinaFilePath, Map<String, Object> answer) {
        if (changed) {
            answer.put("status", 0);
        } else {
            answer.put("msg", catalinaFilePath + " could not be changed");
        }
    }

    /**
     * The check the monitor makes of a service on its own machine for the source environment's
     * ips (ips: ",ip1,ip2"): the gateway's regist.sh, any other's bin/catalina.sh. The monitor
     * shows msg when the status is 1, so status 1 tells that some were found (msg names them,
     * data lists them), status 0 that none were.
     */
    private static List<String> checkSourceIpExistNowEnv(String serverName, String installPath, String ips, Map<String, Object> answer) {
        String file = serverName.contains("gateway") ? installPath + File.separator + "regist.sh"
                : installPath + File.separator + "bin" + File.separator + "catalina.sh";
        String content = new File(file).isFile() ? NacosBakProperties.readFileToString(file) : "";
        List<String> found = new ArrayList<>();
        for (String ip : ips.split(",")) {
            if (!ip.isEmpty() && content.contains(ip)) {
                found.add(ip);
            }
        }
        if (found.isEmpty()) {
            answer.put("status", 0);
        } else {
            answer.put("msg", "the service " + serverName + " (" + file + ") still holds the source environment's ip " + String.join(",", found));
        }
        return found;
    }

    /**
     * What the monitor does for a service it moves onto its own machine
     * (MigrationE10Service.migrationServerToMasterNode and modifyServerCatalinaSh), for one whose
     * package sourceFileName it has pushed into installPath: unpacks it there (into
     * serverDirName) and points its scripts at this machine (ip), its new folder and ports, the
     * JDK jdkPath, the namespace newNameSpace and the new nginx (standalone) or nacos. Status 0
     * (with msg) when the package or the service's script is missing.
     */
    private static String migrationE10MicroServer(JSONObject params, Map<String, Object> answer) {
        String installPath = params.getString("installPath");
        String serverDirName = params.getString("serverDirName");
        File pack = new File(installPath, params.getString("sourceFileName"));
        if (!pack.isFile()) {
            return (String) failed(answer, "no package " + pack);
        }
        String serverPath = installPath + File.separator + serverDirName;
        new File(serverPath).mkdirs();
        ZipUtils.unpack(pack, new File(installPath));
        String lastInstallPath = params.getString("lastInstallPath");
        String lastIp = params.getString("lastIp");
        String ip = params.getString("ip");
        if (serverDirName.contains("weaver-gateway") || serverDirName.contains("weaver-open-gateway")) {
            gatewayScripts(params, serverDirName);
        } else if (serverDirName.contains("weaver-im-leveldb")) {
            chmod(installPath);
        } else if (serverDirName.contains("weaver-im")) {
            gccLib(installPath, serverPath);
            chmod(serverPath);
        } else {
            String catalina = serverPath + File.separator + "bin" + File.separator + "catalina.sh";
            if (!new File(catalina).isFile()) {
                return (String) failed(answer, "no file " + catalina);
            }
            MigrationE10Service service = new MigrationE10Service();
            service.exportJavaHomePath(params.getString("jdkPath"), catalina);
            String sourceNameSpace = params.getString("sourceNameSpace");
            String newNameSpace = params.getString("newNameSpace");
            if (newNameSpace != null && newNameSpace.length() > 1 && sourceNameSpace != null && sourceNameSpace.length() > 1) {
                MigrationE10Service.replaceFileStr(catalina, sourceNameSpace, newNameSpace);
            }
            chmod(serverPath);
            MigrationE10Service.replaceFileStr(catalina, StringUtils.removeEnd(new File(lastInstallPath).getAbsolutePath(), File.separator), serverPath);
            MigrationE10Service.replaceFileStr(catalina, "dubbo.protocol.host=" + lastIp, "dubbo.protocol.host=" + ip);
            MigrationE10Service.replaceFileStr(catalina, "weaver.escheduler.executor.ip=" + lastIp, "weaver.escheduler.executor.ip=" + ip);
            if (params.getBooleanValue("standAlone")) {
                String lastNginxUrl = params.getString("lastNginxUrl");
                String nowNginxUrl = params.getString("nowNginxUrl");
                String lastPort = StringUtils.substringAfterLast(lastNginxUrl, ":");
                String port = StringUtils.substringAfterLast(nowNginxUrl, ":");
                boolean toIpOnly = lastPort.length() > 0 && !lastPort.contains("80") && port.equals("80");
                MigrationE10Service.replaceFileStr(catalina, lastNginxUrl, toIpOnly ? StringUtils.substringBeforeLast(nowNginxUrl, ":") : nowNginxUrl);
            } else {
                String lastNacosUrl = params.getString("lastNacosUrl");
                if (StringUtils.isEmpty(lastNacosUrl)) {
                    return (String) failed(answer, "no nacos address to change in " + catalina);
                }
                MigrationE10Service.replaceFileStr(catalina, lastNacosUrl, params.getString("nowNacosUrl"));
            }
        }
        new File(serverPath, "logs").mkdirs();
        return serverPath;
    }

    /**
     * The gateway's start.sh, stop.sh, regist.sh and systemd unit, as the monitor rewrites them
     * on its own machine: new port, nacos, install folder, ip; the unit is then installed under
     * the new port.
     */
    private static void gatewayScripts(JSONObject params, String serverDirName) {
        String installPath = params.getString("installPath");
        String lastPort = params.getString("lastPort");
        String nowPort = params.getString("nowPort");
        String lastNacosUrl = params.getString("lastNacosUrl");
        String nowNacosUrl = params.getString("nowNacosUrl");
        String lastIp = params.getString("lastIp");
        String ip = params.getString("ip");
        String lastPath = new File(params.getString("lastInstallPath")).getParent();
        String dir = installPath + File.separator + serverDirName + File.separator;
        for (String script : new String[]{dir + "start.sh", dir + "stop.sh"}) {
            MigrationE10Service.replaceFileStr(script, lastPort, nowPort);
            MigrationE10Service.replaceFileStr(script, lastNacosUrl, nowNacosUrl);
            MigrationE10Service.replaceFileStr(script, lastPath, installPath);
        }
        String regist = dir + "regist.sh";
        String unit = dir + serverDirName + "_" + lastPort + ".service";
        MigrationE10Service.replaceFileStr(regist, lastPath, installPath);
        MigrationE10Service.replaceFileStr(unit, lastPath, installPath);
        if (StringUtils.isNotEmpty(lastNacosUrl) && StringUtils.isNotEmpty(nowNacosUrl)) {
            MigrationE10Service.replaceFileStr(regist, lastNacosUrl, nowNacosUrl);
            MigrationE10Service.replaceFileStr(regist, lastIp, ip);
        }
        MigrationE10Service.replaceFileStr(regist, "dubbo.protocol.host=" + lastIp, "dubbo.protocol.host=" + ip);
        MigrationE10Service.replaceFileStr(regist, "weaver.escheduler.executor.ip=" + lastIp, "weaver.escheduler.executor.ip=" + ip);
        if (lastPort.length() > 0 && nowPort.length() > 0) {
            MigrationE10Service.replaceFileStr(regist, lastPort, nowPort);
        }
        chmod(installPath);
        if (new File(unit).isFile()) {
            try {
                Files.copy(Paths.get(unit), Paths.get("/lib/systemd/system", serverDirName + "_" + nowPort + ".service"), StandardCopyOption.REPLACE_EXISTING);
                UtilShell.doLinuxShellByJava("systemctl  daemon-reload");
            } catch (IOException e) {
                logger.error("the unit " + unit + " could not be installed", e);
            }
        }
    }

    /**
     * The newer libstdc++ that IM needs, as the monitor puts it into an IM on its own machine
     * (MigrationE10Service.gccLibHandler), from the gcc.zip the monitor pushed next to the IM.
     */
    private static void gccLib(String installPath, String imPath) {
        File libc = new File(imPath, "bin" + File.separator + "libc");
        File gccZip = new File(installPath, "gcc.zip");
        if (libc.isDirectory() || !gccZip.isFile()) {
            return;
        }
        libc.mkdirs();
        ZipUtils.unpack(gccZip, new File(installPath));
        File lib = new File(installPath, "gcc" + File.separator + "lib" + File.separator + "libstdc++.so.6.0.20");
        String startAll = imPath + File.separator + "bin" + File.separator + "start-all.sh";
        if (!lib.isFile() || !new File(startAll).isFile()) {
            return;
        }
        try {
            Files.copy(lib.toPath(), new File(libc, "libstdc++.so.6").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Matcher m = Pattern.compile("(正在启动IM服务).*?(\\\")").matcher(NacosBakProperties.readFileToString(startAll));
        if (m.find()) {
            MigrationE10Service.replaceFileStr(startAll, m.group(), "正在启动IM服务...\"\n\nexport LD_LIBRARY_PATH=" + imPath + "/bin/libc/:$LD_LIBRARY_PATH\n\n");
        }
    }

    private static void chmod(String path) {
        try {
            UtilShell.doLinuxShellByJava("chmod -R 755 " + path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The front-end build pushed as sourceFileName, unpacked over installPath/nginx (into
     * installPath itself for a merged nginx front, mergeNginxFront 1), as the monitor does on its
     * own machine; status 0 when that folder is missing.
     */
    private static String e10frontBuildHandler(String mergeNginxFront, String sourceFileName, String installPath, Map<String, Object> answer) {
        File dest = "1".equals(mergeNginxFront) ? new File(installPath) : new File(installPath, "nginx");
        if (!dest.isDirectory()) {
            return (String) failed(answer, "no front-end folder " + dest);
        }
        ZipUtils.unpack(new File(sourceFileName), dest);
        return dest.getPath();
    }

    /**
     * The ips of the leveldb's four cfg-slave.yml files set to this machine's (ip), as the monitor
     * does on its own machine (MigrationE10Service.replaceCfgSlave); a missing one is left, and
     * the answer is then status 0 with msg naming them.
     */
    private static List<String> handlerLeveldbCfg(JSONObject params, Map<String, Object> answer) {
        List<String> missing = new ArrayList<>();
        MigrationE10Service service = new MigrationE10Service();
        for (String key : new String[]{"ppchatCfgSlavePath1", "ppchatCfgSlavePath2", "graoupCfgSlavePath1", "graoupCfgSlavePath2"}) {
            String path = params.getString(key);
            if (new File(path).isFile()) {
                service.replaceCfgSlave(path, params.getString("ip"));
            } else {
                missing.add(path);
            }
        }
        if (!missing.isEmpty()) {
            failed(answer, "no file " + String.join(", ", missing) + ", its ips are not changed");
        }
        return missing;
    }

    /**
     * A copy of a service's config-centre files (application.properties for the backserver) in a
     * zip whose one folder is the service's name, as the monitor copies those of a service on its
     * own machine; data is the zip's path, for the monitor to pull.
     */
    private static String bakupReplaceConfig(String installPath, String serverName, String dataStr, Map<String, Object> answer) {
        String classes = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes";
        File[] files = serverName.contains("intunifyauth-backserver") ? new File[]{new File(classes, "application.properties")}
                : new File(classes + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center").listFiles();
        if (files == null || files.length < 1 || !files[0].isFile()) {
            return (String) failed(answer, "no config of " + serverName + " in " + installPath);
        }
        File bak = new File(MonitroConfig.init().resinHome, "bakDbIp" + File.separator + dataStr + File.separator + serverName);
        bak.mkdirs();
        try {
            for (File file : files) {
                Files.copy(file.toPath(), new File(bak, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        File zip = new File(bak.getParentFile(), serverName + ".zip");
        ZipUtil.pack(bak, zip, true);
        return zip.getPath();
    }

    /**
     * The database address (and port, when it changed) in IM's weaver_dbproxy_mysql.yml and
     * weaver-im.properties, as the monitor changes them on its own machine; status 0 when the yml
     * is not there.
     */
    private static boolean migrationHandlerWeaverImDbMsg(JSONObject params, Map<String, Object> answer) {
        String lastPort = params.getString("lastPort");
        String nowPort = params.getString("nowPort");
        boolean portChanged = lastPort.length() > 1 && nowPort.length() > 1 && !lastPort.equals(nowPort);
        boolean changed = false;
        for (String key : new String[]{"dbproxMysqlYmlPath", "weaverProperties"}) {
            String path = params.getString(key);
            if (!existing(path, answer)) {
                break;
            }
            changed |= NacosBakProperties.replaceFileStr(path, params.getString("sourceIp"), params.getString("targetIp"));
            if (portChanged) {
                NacosBakProperties.replaceFileStr(path, lastPort, nowPort);
            }
        }
        return changed;
    }

    /**
     * The mongodb data (the mongodb.zip pushed into installPath) unpacked there; data is the
     * message the monitor shows, empty when there was no zip.
     */
    private static String dockerMongoUnzip(String installPath, Map<String, Object> answer) {
        File zip = new File(installPath, "mongodb.zip");
        if (!zip.isFile()) {
            failed(answer, "no file " + zip);
            return "";
        }
        ZipUtils.unpack(zip, new File(installPath));
        return "mongodb数据处理完成";
    }

    /**
     * Nacos's authentication turned off in its application.properties, as the monitor does on its
     * own machine; status 0 when the file is not there.
     */
    private static boolean closeNacosAuthByMigration(String appProFilePath, Map<String, Object> answer) {
        if (!existing(appProFilePath, answer)) {
            return false;
        }
        File file = new File(appProFilePath);
        Properties properties = PropUtil.getProperties(file);
        properties.setProperty("nacos.core.auth.caching.enabled", "false");
        properties.setProperty("nacos.core.auth.enabled", "false");
        PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
        return true;
    }

    /**
     * Runs a peripheral service's uninstall command; data is what it printed.
     */
    private static String unInstallAround(String uninstallShell) {
        try {
            return UtilShell.doLinuxShellByJava(uninstallShell);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Free and total space (GB) of the disk of the first server folder on this machine, or of the
     * robot's home when there is none.
     */
    private static Map<String, Object> diskInfo() {
        String path = MonitroConfig.init().resinHome;
        for (ServerInfo serverInfo : ServerInfoManager.getInstance().getAllServerInfos()) {
            if (serverInfo.getServerDir() != null && new File(serverInfo.getServerDir()).exists()) {
                path = serverInfo.getServerDir();
                break;
            }
        }
        Map<String, Object> disk = new HashMap<>();
        disk.put("free", DiskUtil.getFreeDiskSpace(path));
        disk.put("total", (double) (new File(path).getTotalSpace() / 1024 / 1024 / 1024));
        return disk;
    }

    private static List<Map<String, Object>> osProcesses() {
        return ProcessHandle.allProcesses().map(process -> {
            Map<String, Object> item = new HashMap<>();
            item.put("processID", process.pid());
            item.put("commandLine", process.info().commandLine().orElse(null));
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * Whether the user of the process owns the folder; the same when there is no such process.
     */
    private static Map<String, Object> compareProcessPermissionWithDirUser(Long pid, String path) {
        Map<String, Object> result = new HashMap<>();
        String user = pid == null ? null : ProcessHandle.of(pid).flatMap(process -> process.info().user()).orElse(null);
        String owner;
        try {
            owner = Files.getOwner(Paths.get(path)).getName();
        } catch (IOException e) {
            result.put("isSame", false);
            result.put("msg", "the owner of " + path + " can't be read: " + e);
            return result;
        }
        result.put("isSame", user == null || user.equals(owner));
        result.put("msg", "process " + pid + " runs as " + user + ", " + path + " belongs to " + owner);
        return result;
    }

    /**
     * Dumps the threads (the JDK's jstack -l) of the server of that name on this machine into a new
     * .log file of &lt;robot home&gt;/jstack/&lt;serverName&gt;; answers that file's path.
     */
    private static String createJstack(String serverName) {
        ServerInfo server = ServerInfoManager.getInstance().getAllServerInfos().stream()
                .filter(serverInfo -> serverName.equals(serverInfo.getServerName())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no server " + serverName));
        long pid = pidOf(server);
        File dir = new File(MonitroConfig.init().resinHome, "jstack" + File.separator + serverName);
        dir.mkdirs();
        File file = new File(dir, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".log");
        String jstack = System.getProperty("java.home") + File.separator + "bin" + File.separator + "jstack";
        try {
            if (new ProcessBuilder(jstack, "-l", String.valueOf(pid)).redirectErrorStream(true).redirectOutput(file).start().waitFor() != 0) {
                throw new IllegalStateException("jstack " + pid + " failed, see " + file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return file.getPath();
    }

    /**
     * The pid of the server's process on this machine: the java process whose command line names the
     * server's folder as a whole path.
     */
    public static long pidOf(ServerInfo server) {
        Pattern folder = Pattern.compile("(^|[\\s=:;])" + Pattern.quote(server.getServerDir().replaceAll("[/\\\\]+$", "")) + "([/\\\\\\s:;]|$)");
        return ProcessHandle.allProcesses()
                .filter(process -> process.info().command().map(command -> new File(command).getName().startsWith("java")).orElse(false))
                .filter(process -> process.info().commandLine().map(line -> folder.matcher(line).find()).orElse(false))
                .findFirst().orElseThrow(() -> new IllegalStateException("no process of " + server.getServerDir())).pid();
    }

    private static Map<String, Object> checkDbConnection(String url, String username, String password) {
        Map<String, Object> result = new HashMap<>();
        try (Connection connection = DriverManager.getConnection(url, username, password)) {
            result.put("success", true);
        } catch (Exception e) {
            result.put("success", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * Deletes the second-development files that were deleted on another node: data is those
     * that were here.
     */
    private static List<String> removeSecondevFile(List<String> filePaths) {
        List<String> removed = new ArrayList<>();
        for (String filePath : filePaths) {
            if (new File(filePath).delete()) {
                removed.add(filePath);
            }
        }
        return removed;
    }
}
