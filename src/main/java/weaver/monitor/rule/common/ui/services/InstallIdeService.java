package weaver.monitor.rule.common.ui.services;

import java.io.File;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * Installs the tools that the installation needs on the machines.
 */
public class InstallIdeService extends InstallBaseService {

    /**
     * Installs Docker on the machine unless it answers docker -v already: by the install script
     * docker/install.sh of the installation package, which only the monitor's machine has.
     */
    public boolean installDocker(String taskId, String machineId, String ip) {
        if (isDockerInstalled(machineId)) {
            return true;
        }
        String script = InstallConstant.PACKAGE_PATH + "docker" + File.separator + "install.sh";
        if (!MachineInfoManager.getInstance().isMasterMonitor(machineId) || !new File(script).isFile()) {
            writeLog("docker_install", "", "taskId=" + taskId + "," + ip + "未安装docker，没有可用的安装脚本" + script);
            return false;
        }
        exShellByStrings(machineId, machineId, "docker_install", "sh " + script, "", "");
        return isDockerInstalled(machineId);
    }

    private boolean isDockerInstalled(String machineId) {
        String version = exShellByStrings(machineId, machineId, "docker_install", "docker -v", "", "");
        return version != null && version.contains("Docker version");
    }
}
