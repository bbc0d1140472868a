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

/**
 * Installs a headless Google Chrome container (debugging port 9222) on each machine that hosts
 * the prints service, which renders pages into PDF with it.
 */
public class GoogleChromeInstallHelper extends BaseInstallHelper {

    /**
     * 查询是否有weaver-prints-service 服务，有的话需要安装google-chrome
     */
    public boolean install() {
        try {
            if (!EnvHelper.isAroundContainer()) {
                LogUtil.writeLog("dockerInstall", "", "仅支持周边容器化");
                return false;
            }

            String finalServiceName = MicroServerManager.getInstance().getFinalServiceNameWithOutTid("weaver-prints-service");
            List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameWithOutTid(finalServiceName);
            if (list == null || list.size() == 0) {
                LogUtil.writeLog("dockerInstall", "", "没有查到weaver-prints-service服务，不需要安装google-chrome");
                return false;
            }
            Set<String> machineIds = list.stream().map(l -> (String) l.get("machineId")).collect(Collectors.toSet());
            for (String machineId : machineIds) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String ip = machineInfo.getIp();
                boolean succ = installOneGoogleChromeOnly(ip);
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] google-chrome 安装结果 [%s]", ip, succ));
            }
            return true;
        } catch (Exception e) {
            LogUtil.writeLog("dockerInstall", "", String.format("google-chrome 安装异常 [%s]", XcUtils.getExceptionString(e)));
            return false;
        }
    }

    /**
     * 安装一台google-chrome
     */
    private boolean installOneGoogleChromeOnly(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();

        String installPath = getInstallPath(machineId);
        LogUtil.writeLog("dockerInstall", "", String.format("开始检测[%s] 位置[%s] google-chrome ", ip, installPath));
        String check = "docker exec google-chrome /opt/google/chrome/google-chrome --version";
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, check);
        String s = result.getResult();
        if (StringUtils.isNotBlank(s) && s.contains("Google Chrome") && !s.contains("No such container")) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] google-chrome 已安装过，跳过安装 ", ip, installPath));
            return true;
        }

        result = XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + installPath);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] google-chrome 创建安装位置结果[%s] ", ip, installPath, result.isSuccess()));

        boolean loadResult = loadImage(ip, "google-chrome");
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] google-chrome 加载镜像结果[%s] ", ip, loadResult));
        if (!loadResult) {
            return false;
        }

        String cmd = "docker run --restart=always --name google-chrome -v [installPath]/workingdir:/opt/google-chrome/workingdir " +
                "-p [serverPort]:9222 -itd reg.vendor.example/e10/[imageName]:[imageTag]";
        if (MiddlewareContext.isArm(ip)) {
            cmd = "docker run --restart=always --name google-chrome -v [installPath]/workingdir:/opt/google-chrome/workingdir " +
                    "-p [serverPort]:9222 -itd [imageName]:[imageTag]";
        }
        Map<String, String> imageInfo = getImageInfo("google-chrome", machineId);
        int serverPort = LinuxOP.getAvailablePort(ip, 9222);
        if (serverPort == 0) {
            serverPort = 9222;
        }
        cmd = cmd.replace("[installPath]", installPath).replace("[serverPort]", serverPort + "")
                .replace("[imageName]", imageInfo.get("imageName")).replace("[imageTag]", imageInfo.get("imageTag"));
        writeLog("dockerInstall", "", "开始执行命令：" + cmd);

        String delResult = doLinux(machineId, "docker rm -f google-chrome", "");
        LogUtil.writeLog("dockerInstall", "", String.format("删除[%s] google-chrome结果[%s]  ", ip, delResult));
        String runResult = doLinux(machineId, cmd, "");
        LogUtil.writeLog("dockerInstall", "", String.format("启动[%s] google-chrome结果[%s]  ", ip, runResult));

        String checkResult = doLinux(machineId, check, "");
        LogUtil.writeLog("dockerInstall", "", String.format("检测[%s] google-chrome结果[%s]  ", ip, checkResult));
        return StringUtils.isNotBlank(checkResult) && checkResult.contains("Google Chrome") && !checkResult.contains("No such container");
    }

    /**
     * google_chrome_install_path of the install config, else google-chrome in the e10 install
     * path (install config, then properties file), else beside the monitor's folder.
     */
    private String getInstallPath(String machineId) {
        String chromePath = InstallConfigUtil.getConfig("google_chrome_install_path");
        if (StringUtils.isBlank(chromePath)) {
            String path = InstallConfigUtil.getConfig("e10_install_path");
            if (StringUtils.isBlank(path)) {
                path = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
            }
            if (StringUtils.isNotBlank(path)) {
                chromePath = path + File.separator + "google-chrome";
            } else {
                chromePath = new File(getMonitorPath(machineId)).getParentFile().getAbsolutePath() + File.separator + "google-chrome";
            }
        }
        return chromePath;
    }
}
