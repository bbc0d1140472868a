package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Installs the E10 services from a package in the installation package's folder of a machine.
 */
public class InstallMicroService extends InstallBaseService {

    /**
     * Sets the install settings in install.conf of the package folder (package/&lt;pkgDir&gt; in the
     * folder of the robot of the machine, or of the monitor on its own machine): Install_Path,
     * Gateway_Port, Open_Gateway_Port and Deploy. Each replaces the line of its key, or is added;
     * the file's other lines stay as they are. The last two arguments go to no setting.
     */
    public void setConfig(String pkgDir, String machineId, String installPath, String gatewayPort, String openGatewayPort,
                          String deploy, String other, int type) {
        String confPath = new InstallAroundContainerService().getPackagePath(machineId) + pkgDir + File.separator + ConfigManageService.INSTALL_CONF;
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("Install_Path", installPath);
        settings.put("Gateway_Port", gatewayPort);
        settings.put("Open_Gateway_Port", openGatewayPort);
        settings.put("Deploy", deploy);
        String content = RemoteFileUtil.read(confPath, machineId);
        List<String> lines = new ArrayList<>();
        if (content != null && !content.isEmpty()) {
            for (String line : content.split("\r?\n", -1)) {
                String key = line.contains("=") ? line.substring(0, line.indexOf('=')).trim() : null;
                if (key != null && settings.containsKey(key)) {
                    lines.add(key + "=" + settings.remove(key));
                } else {
                    lines.add(line);
                }
            }
            if (lines.get(lines.size() - 1).isEmpty()) {
                lines.remove(lines.size() - 1);
            }
        }
        settings.forEach((key, value) -> lines.add(key + "=" + value));
        RemoteFileUtil.writeToFile(confPath, String.join("\n", lines) + "\n", machineId);
        writeLog("设置" + confPath + ":" + String.join(",", lines));
    }

    /**
     * count ports from start up on the machine that nothing listens on there and that no planned
     * service (server_machine, not deleted) of the machine has; fewer when the ports run out.
     */
    public static List<Integer> getAvailablePorts(int start, int count, String machineId) {
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        Set<String> taken = new HashSet<>(SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select server_port from server_machine where machine_id = ? and deleted = 0", String.class, machineId));
        List<Integer> ports = new ArrayList<>();
        int port = start;
        while (ports.size() < count) {
            port = LinuxOP.getAvailablePort(ip, port);
            if (port == 0) {
                break;
            }
            if (!taken.contains(String.valueOf(port))) {
                ports.add(port);
            }
            port++;
        }
        return ports;
    }
}
