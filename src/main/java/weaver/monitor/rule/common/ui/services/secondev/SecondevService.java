package weaver.monitor.rule.common.ui.services.secondev;

import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.SecureUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * Pushes the monitor's copy of the second-development files into the share folder on the nodes
 * of the servers that use them, each file to its path under the share; the md5 of each file
 * pushed is recorded, so that the change the node then reports is not taken in again.
 */
public class SecondevService {

    public static final String CODE_SERVICE = "weaver-ecode-service";

    private static final SecondevFileLogger logger = SecondevFileLogger.getInstance();

    /**
     * Pushes every file of the copy to every code-service node.
     */
    public void syncFile() {
        for (ServerInfo server : codeServers()) {
            push(server, file -> true);
        }
    }

    /**
     * Pushes the files of that type (the extension of their name) to every code-service node.
     */
    public static void pushSecondevService(String type) {
        for (ServerInfo server : codeServers()) {
            push(server, file -> file.getName().endsWith("." + type));
        }
    }

    /**
     * Before the servers of that name on the machine with that ip restart: pushes every file of
     * the copy to them and records that they run the latest files.
     */
    public static void beforeRestartSecondv(String name, String ip) {
        List<ServerInfo> servers = servers(name, ip);
        if (servers.isEmpty()) {
            logger.info(">>>>>no server " + name + " on " + ip);
            return;
        }
        boolean pushed = true;
        for (ServerInfo server : servers) {
            pushed &= pushAll(server, file -> true);
        }
        if (!pushed) {
            logger.info(">>>>>not all files pushed to " + name + " on " + ip);
            return;
        }
        SecondevUtil.addServerInit(name, ip, "y");
    }

    /**
     * Before the servers of that name on the machine with that ip restart: pushes them the files
     * of the copy that their share lacks.
     */
    public void beforeRestartCheck(String name, String ip) {
        for (ServerInfo server : servers(name, ip)) {
            push(server, file -> !RemoteFileUtil.existsForMachineId(targetPath(server, file), server.getMachineId()));
        }
    }

    public static List<ServerInfo> codeServers() {
        return ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude(CODE_SERVICE);
    }

    private static List<ServerInfo> servers(String name, String ip) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name).stream()
                .filter(server -> server.getMachineInfo() != null && ip.equals(server.getMachineInfo().getIp()))
                .collect(Collectors.toList());
    }

    /**
     * Where a file of the copy goes on the server's node: its path in the copy, under the share.
     */
    private static String targetPath(ServerInfo server, File file) {
        return SecondevUtil.getSharePath(server.getId())
                + file.getAbsolutePath().substring(SecondevUtil.getBackDir().getAbsolutePath().length());
    }

    private static void push(ServerInfo server, Predicate<File> filter) {
        pushAll(server, filter);
    }

    private static boolean pushAll(ServerInfo server, Predicate<File> filter) {
        File backDir = SecondevUtil.getBackDir();
        if (!backDir.isDirectory()) {
            return true;
        }
        String ip = server.getMachineInfo().getIp();
        boolean pushed = true;
        try {
            for (File file : FileUtil.loopFiles(backDir, filter::test)) {
                try {
                    File target = new File(targetPath(server, file));
                    SecondevFileService.addFileInfo(file.getName(), target.getPath(), SecureUtil.md5(file), TimeUtil.getCurrentTimeString());
                    if (MachineInfoManager.getInstance().isMasterMonitor(server.getMachineId())) {
                        FileUtils.copyFileToDirectory(file, target.getParentFile());
                    } else {
                        HttpClient.postUpdateSecurity(ip, false, target.getParent(), Collections.singletonList(file.getPath()));
                    }
                    logger.info(">>>>>pushed " + target + " to " + ip);
                } catch (Exception e) {
                    pushed = false;
                    logger.info(">>>>>push " + file + " to " + server.getServerName() + " on " + ip + " failed: " + e);
                }
            }
        } catch (Exception e) {
            logger.info(">>>>>push to " + server.getServerName() + " on " + ip + " failed: " + e);
            return false;
        }
        return pushed;
    }
}
