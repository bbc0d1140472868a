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
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

/**
 * Installs one container on each machine that hosts the prints service. The container, its image
 * and its install folder share one name; subclasses give that name, the version check and its
 * expected text, the install-path key of the install config and any options of the docker run.
 */
public abstract class PrintsServiceContainerInstallHelper extends BaseInstallHelper {

    /** Container, image and install folder name. */
    protected abstract String getName();

    /** Command run in the container whose output names the installed program. */
    protected abstract String getCheckCommand();

    /** Text the check command's output holds when the program is installed. */
    protected abstract String getCheckText();

    /** Install config key of the install folder. */
    protected abstract String getInstallPathKey();

    /** Options of the docker run between the volume and -itd, each followed by a space. */
    protected String getRunOptions() {
        return "";
    }

    /** Fills the placeholders of {@link #getRunOptions()} in the command for the given machine. */
    protected String fillRunOptions(String cmd, String ip) {
        return cmd;
    }

    /**
     * 查询是否有weaver-prints-service 服务，有的话需要安装
     */
    public boolean install() {
        String name = getName();
        try {
            if (!EnvHelper.isAroundContainer()) {
                LogUtil.writeLog("dockerInstall", "", "仅支持周边容器化");
                return false;
            }

            String finalServiceName = MicroServerManager.getInstance().getFinalServiceNameWithOutTid("weaver-prints-service");
            List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameWithOutTid(finalServiceName);
            if (list == null || list.size() == 0) {
                LogUtil.writeLog("dockerInstall", "", "没有查到weaver-prints-service服务，不需要安装" + name);
                return false;
            }
            Set<String> machineIds = list.stream().map(l -> (String) l.get("machineId")).collect(Collectors.toSet());
            for (String machineId : machineIds) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String ip = machineInfo.getIp();
                boolean succ = installOneOnly(ip);
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s 安装结果 [%s]", ip, name, succ));
            }
            return true;
        } catch (Exception e) {
            LogUtil.writeLog("dockerInstall", "", String.format("%s 安装异常 [%s]", name, XcUtils.getExceptionString(e)));
            return false;
        }
    }

    /**
     * 安装一台
     */
    private boolean installOneOnly(String ip) {
        String name = getName();
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();

        String installPath = getInstallPath(machineId);
        LogUtil.writeLog("dockerInstall", "", String.format("开始检测[%s] 位置[%s] %s ", ip, installPath, name));
        String check = getCheckCommand();
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, check);
        String s = result.getResult();
        if (isInstalled(s)) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] %s 已安装过，跳过安装 ", ip, installPath, name));
            return true;
        }

        result = XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + installPath);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] %s 创建安装位置结果[%s] ", ip, installPath, name, result.isSuccess()));

        boolean loadResult = loadImage(ip, name);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] %s 加载镜像结果[%s] ", ip, name, loadResult));
        if (!loadResult) {
            return false;
        }

        String cmd = "docker run --restart=always --name " + name + " -v [installPath]/workingdir:/opt/" + name + "/workingdir " +
                getRunOptions() + "-itd reg.vendor.example/e10/[imageName]:[imageTag]";
        if (MiddlewareContext.isArm(ip)) {
            cmd = "docker run --restart=always --name " + name + " -v [installPath]/workingdir:/opt/" + name + "/workingdir " +
                    getRunOptions() + "-itd [imageName]:[imageTag]";
        }
        Map<String, String> imageInfo = getImageInfo(name, machineId);
        cmd = fillRunOptions(cmd.replace("[installPath]", installPath), ip)
                .replace("[imageName]", imageInfo.get("imageName")).replace("[imageTag]", imageInfo.get("imageTag"));
        writeLog("dockerInstall", "", "开始执行命令：" + cmd);

        String delResult = doLinux(machineId, "docker rm -f " + name, "");
        LogUtil.writeLog("dockerInstall", "", String.format("删除[%s] %s结果[%s]  ", ip, name, delResult));
        String runResult = doLinux(machineId, cmd, "");
        LogUtil.writeLog("dockerInstall", "", String.format("启动[%s] %s结果[%s]  ", ip, name, runResult));

        String checkResult = doLinux(machineId, check, "");
        LogUtil.writeLog("dockerInstall", "", String.format("检测[%s] %s结果[%s]  ", ip, name, checkResult));
        return isInstalled(checkResult);
    }

    private boolean isInstalled(String s) {
        return StringUtils.isNotBlank(s) && s.contains(getCheckText()) && !s.contains("No such container");
    }

    /**
     * The install-path key of the install config, else the name in the e10 install path (install
     * config, then properties file), else beside the monitor's folder.
     */
    private String getInstallPath(String machineId) {
        String installPath = InstallConfigUtil.getConfig(getInstallPathKey());
        if (StringUtils.isBlank(installPath)) {
            String path = InstallConfigUtil.getConfig("e10_install_path");
            if (StringUtils.isBlank(path)) {
                path = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
            }
            if (StringUtils.isNotBlank(path)) {
                installPath = path + File.separator + getName();
            } else {
                installPath = new File(getMonitorPath(machineId)).getParentFile().getAbsolutePath() + File.separator + getName();
            }
        }
        return installPath;
    }
}
