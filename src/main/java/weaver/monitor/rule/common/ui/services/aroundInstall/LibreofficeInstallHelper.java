/*
 * Installs a LibreOffice container on each machine that hosts the prints service, and only when
 * EnvHelper reports the around-container environment. install gathers the distinct machine ids
 * from the service records and calls installOneLibreofficeOnly for each machine's IP. That method
 * runs a version probe inside the container and skips machines that already pass it. Otherwise it
 * creates the install directory, loads the image through the inherited loadImage, removes any old
 * container and starts a new one. The new container mounts the working directory and maps a chosen
 * host port to 8100. The same probe then decides success, and getInstallPath picks the host
 * directory from configuration with fallbacks.
 */
package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class LibreofficeInstallHelper extends BaseInstallHelper {


    /**
     * 查询是否有weaver-prints-service 服务，有的话需要安装libreoffice
     */
    public boolean install() {
        try {
            if (!EnvHelper.isAroundContainer()) {
                LogUtil.writeLog("dockerInstall", "", "仅支持周边容器化");
                return false;
            }

            // Each result row is a map. Collecting machineId into a set means a machine running
            // several instances gets a single install.
            String finalServiceName = MicroServerManager.getInstance().getFinalServiceNameWithOutTid("weaver-prints-service");
            List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameWithOutTid(finalServiceName);
            if (list == null || list.size() == 0) {
                LogUtil.writeLog("dockerInstall", "", "没有查到weaver-prints-service服务，不需要安装libeoffice");
                return false;
            }
            Set<String> machineIds = list.stream().map(l -> (String) l.get("machineId")).collect(Collectors.toSet());
            // A failure on one machine is only logged. The loop goes on, and the method returns
            // true once every machine has been tried.
            for (String machineId : machineIds) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String ip = machineInfo.getIp();
                boolean succ = installOneLibreofficeOnly(ip);
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] libreoffice 安装结果 [%s]", ip, succ));
            }
            return true;
        } catch (Exception e) {
            LogUtil.writeLog("dockerInstall", "", String.format("libreoffice 安装异常 [%s]", XcUtils.getExceptionString(e)));
            return false;
        }
    }


    /**
     * 安装一台libreoffice
     */
    private boolean installOneLibreofficeOnly(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();

        String installPath = getInstallPath(machineId);
        if (StringUtils.isBlank(installPath)) {
            LogUtil.writeLog("dockerInstall", "", String.format("安装[%s] libreoffice 未查询到安装位置", ip));
            return false;
        }
        LogUtil.writeLog("dockerInstall", "", String.format("开始安装[%s] 位置[%s] libreoffice ", ip, installPath));


        LogUtil.writeLog("dockerInstall", "", String.format("开始检测[%s] 位置[%s] libreoffice ", ip, installPath));
        // The probe runs soffice --version inside the container. The output must contain
        // "LibreOffice" and must not contain Docker's "No such container" message. The same string
        // is reused after startup to confirm the install.
        String check = "docker exec libreoffice  /opt/libreoffice5.4/program/soffice --version";
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, check);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] libreoffice 安装检测结果[%s]", ip, installPath, result.getResult()));
        String s = result.getResult();
        if (StringUtils.isNotBlank(s) && s.contains("LibreOffice") && !s.contains("No such container")) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] libreoffice 已安装过，跳过安装 ", ip, installPath));
            return true;
        }




        String mkdir = "mkdir -p " + installPath;
        // The mkdir result is only logged, so a failure here does not stop the install.
        result = XcShellUtils.doLinuxShellRemote2(ip, mkdir);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] libreoffice 创建安装位置结果[%s] ", ip, installPath, result.isSuccess()));


        // The image has to be loaded before docker run, because the run command refers to it by
        // name and tag.
        boolean loadResult = loadImage(ip, "libreoffice");
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] libreoffice 加载镜像结果[%s] ", ip, loadResult));

        if (!loadResult) {
            return false;
        }


        String cmd = "docker run --restart=always --name libreoffice -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir " +
                "-p [serverPort]:8100 -itd reg.vendor.example/e10/[imageName]:[imageTag]";
        // On ARM hosts the image is referenced by its bare name:tag, without the registry prefix.
        if (MiddlewareContext.isArm(ip)) {
            cmd = "docker run --restart=always --name libreoffice -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir " +
                    "-p [serverPort]:8100 -itd [imageName]:[imageTag]";
        }
        Map<String, String> imageInfo = getImageInfo("libreoffice", machineId);
        String imageName = imageInfo.get("imageName");
        String imageTag = imageInfo.get("imageTag");

//获取可用端口，未获取到时使用8100
        int serverPort = LinuxOP.getAvailablePort(ip, 8100);
        // A port of 0 is read as none found, which gives the mapping -p 8100:8100.
        if (serverPort == 0) {
            serverPort = 8100;
        }


        // For example, installPath /data/libreoffice, port 8101 and image libre:1.0 on ARM produce
        // "-v /data/libreoffice/workingdir:/opt/libreoffice5.4/workingdir -p 8101:8100 -itd
        // libre:1.0".
        cmd = cmd.replace("[installPath]", installPath).replace("[serverPort]", serverPort + "")
                .replace("[imageName]", imageName).replace("[imageTag]", imageTag);


        writeLog("dockerInstall", "", "开始执行命令：" + cmd);


        // Any container already named libreoffice is force-removed first, because docker run
        // --name fails while that name is taken. This also replaces a container that failed the
        // earlier probe.
        String delResult = doLinux(machineId, "docker rm -f libreoffice", "");
        LogUtil.writeLog("dockerInstall", "", String.format("删除[%s] libreoffice结果[%s]  ", ip, delResult));

        String runResult = doLinux(machineId, cmd, "");

        LogUtil.writeLog("dockerInstall", "", String.format("启动[%s] libreoffice结果[%s]  ", ip, runResult));

        // This probe goes through doLinux by machine id, whereas the first probe used the remote
        // shell by IP.
        String checkResult = doLinux(machineId, check, "");
        LogUtil.writeLog("dockerInstall", "", String.format("检测[%s] libreoffice结果[%s]  ", ip, checkResult));
        if (StringUtils.isNotBlank(checkResult) && checkResult.contains("LibreOffice") && !checkResult.contains("No such container")) {

            return true;
        } else {
            return false;
        }
    }


    /**
     * Resolution order: first libreoffice_install_path from config, used as is. Next,
     * e10_install_path from config, then from the install properties file, with a libreoffice
     * folder appended. Last, a libreoffice folder beside the monitor path's parent, so
     * /opt/e10/monitor gives /opt/e10/libreoffice.
     */
    private String getInstallPath(String machineId) {
        String libreofficePath = InstallConfigUtil.getConfig("libreoffice_install_path");
        if (StringUtils.isBlank(libreofficePath)) {
            String path = InstallConfigUtil.getConfig("e10_install_path");
            if (StringUtils.isBlank(path)) {
                path = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
            }
            if (StringUtils.isNotBlank(path)) {
                libreofficePath = path + File.separator + "libreoffice";
            } else {
                String monitorPath = getMonitorPath(machineId);
                libreofficePath = new File(monitorPath).getParentFile().getAbsolutePath() + File.separator + "libreoffice";
            }
        }
        return libreofficePath;
    }


}
