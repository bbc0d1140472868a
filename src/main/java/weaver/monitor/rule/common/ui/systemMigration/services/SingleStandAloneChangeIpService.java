package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * Changes the ip of a standalone system on one machine (the monolith, server "E10", with a
 * standalone Nacos): the old address is rewritten to the new one in the config files of every
 * registered server (webapps/ROOT/WEB-INF/classes/weaver/config/config-center in its folder), on
 * the monitor's machine directly and on another machine through its robot.
 */
public class SingleStandAloneChangeIpService {

    public static final String CONFIG_CENTER = "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator
            + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";

    /**
     * The key of weaver.properties that holds the address the server is deployed on.
     */
    public static final String HOST_KEY = "weaver.deploy.server.host";

    public static final Pattern IPV4 = Pattern.compile(
            "(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})");

    /**
     * Whether the system is a monolith on one machine: a server "E10" is registered, Nacos is
     * standalone and every registered server is on the same machine.
     */
    public static boolean checkSingleStandMethod() {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (servers.stream().noneMatch(server -> "E10".equals(server.getServerName()))) {
            return false;
        }
        return NacosService.isStandAlone() && servers.stream().map(ServerInfo::getMachineId).distinct().count() == 1;
    }

    /**
     * The addresses the "E10" servers are deployed on by their weaver.properties.
     */
    public static Set<String> getSourceIpByConfig() {
        Set<String> ips = new LinkedHashSet<>();
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10")) {
            String host = getDeployHost(server);
            if (host != null && host.trim().length() > 0) {
                ips.add(host.trim());
            }
        }
        return ips;
    }

    /**
     * Rewrites the source ip to the target ip in the config files of every registered server.
     */
    public static String changeIp(String source, String target) {
        if (null == source || null == target || source.trim().length() < 1) {
            return "未传入正确参数";
        }
        source = source.trim();
        target = target.trim();
        if (!IPV4.matcher(target).matches()) {
            return "输入的目标IP不是一个正确的IP地址格式，请输入正确的IP";
        }
        if (source.equals(target)) {
            return "源IP和目标IP相同，无需替换";
        }
        int count = 0;
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            count += replaceIpInConfig(server, source, target);
        }
        SystemMigrationLogger.info("替换IP" + source + "为" + target + "，修改配置文件数:" + count);
        return "替换完成，共修改" + count + "个配置文件";
    }

    /**
     * The weaver.properties value of HOST_KEY of the server, or null when there is none.
     */
    public static String getDeployHost(ServerInfo server) {
        if (server.getInstallPath() == null || server.getMachineInfo() == null) {
            return null;
        }
        String content = RemoteFileUtil.read(server.getInstallPath() + File.separator + CONFIG_CENTER + File.separator + "weaver.properties",
                server.getMachineInfo().getId());
        if (content == null) {
            return null;
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(HOST_KEY);
    }

    /**
     * Rewrites the ip (not when it is part of a longer address) in the server's config files;
     * the number of files changed.
     */
    public static int replaceIpInConfig(ServerInfo server, String source, String target) {
        if (server.getInstallPath() == null || server.getMachineInfo() == null) {
            return 0;
        }
        String machineId = server.getMachineInfo().getId();
        String dir = server.getInstallPath() + File.separator + CONFIG_CENTER;
        List<String> names = RemoteFileUtil.fileList(dir, machineId);
        if (names == null) {
            return 0;
        }
        Pattern ip = Pattern.compile("(?<![\\d.])" + Pattern.quote(source) + "(?![\\d]|\\.\\d)");
        int count = 0;
        for (String name : names) {
            String path = dir + File.separator + name;
            if (Boolean.TRUE.equals(RemoteFileUtil.isDirectory(machineId, path))) {
                continue;
            }
            String content = RemoteFileUtil.read(path, machineId);
            if (content == null || !ip.matcher(content).find()) {
                continue;
            }
            RemoteFileUtil.writeToFile(path, ip.matcher(content).replaceAll(Matcher.quoteReplacement(target)), machineId);
            SystemMigrationLogger.info("替换" + server.getServerName() + "配置文件" + path + "中的" + source + "为" + target);
            count++;
        }
        return count;
    }
}
