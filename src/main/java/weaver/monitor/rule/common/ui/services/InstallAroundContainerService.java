package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.SpringContextUtil;

/**
 * Installs the services around the system in containers: the image packages of the installation
 * package and the commands on the machines that load and run them.
 */
public class InstallAroundContainerService extends InstallBaseService {

    /**
     * The image package of the service in the image folder, named &lt;image name&gt;_&lt;tag&gt;.tar
     * (e.g. libreoffice_5.4.tar): keys imagePackage, imageName, imageTag; null when there is none.
     */
    public Map<String, String> getImageInfo(String serverName, String machineId) {
        String[] packages = new File(getImageDir(machineId)).list((dir, name) -> name.startsWith(serverName + "_") && name.endsWith(".tar"));
        if (packages == null || packages.length == 0) {
            writeLog("dockerInstall", "", "镜像目录" + getImageDir(machineId) + "中没有" + serverName + "的镜像包");
            return null;
        }
        Map<String, String> imageInfo = new HashMap<>();
        imageInfo.put("imagePackage", packages[0]);
        imageInfo.put("imageName", serverName);
        imageInfo.put("imageTag", packages[0].substring(serverName.length() + 1, packages[0].length() - ".tar".length()));
        return imageInfo;
    }

    /**
     * The folder of the image packages on the monitor's machine.
     */
    public String getImageDir(String machineId) {
        return InstallConstant.PACKAGE_PATH + "images" + File.separator;
    }

    /**
     * The installation package's folder on the machine: package/ in the robot's folder there.
     */
    public String getPackagePath(String machineId) {
        return getMonitorPath(machineId) + File.separator + "package" + File.separator;
    }

    /**
     * The folder the monitor (on its own machine) or the robot (elsewhere) runs in.
     */
    public String getMonitorPath(String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return RuntimeUtil.getMonitorPath();
        }
        List<String> dirs = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select monitor_dir from monitoragent where machine_id = ?", String.class, machineId);
        return dirs.isEmpty() ? null : dirs.get(0);
    }

    /**
     * Sends a file of a folder of the monitor's machine into a folder of the machine, by its robot.
     */
    public void sendFile(String machineId, String fileName, String srcDir, String destDir) {
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        HttpClient.postUpdateSecurity(ip, false, destDir, Collections.singletonList(srcDir + fileName));
    }

    /**
     * Runs the command on the machine, logged under logName; answers what it printed.
     */
    public String doLinux(String machineId, String cmd, String logName) {
        return exShellByStrings(machineId, machineId, logName, cmd, "", "");
    }
}
