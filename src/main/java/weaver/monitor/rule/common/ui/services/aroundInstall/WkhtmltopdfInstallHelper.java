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
 * Installs a wkhtmltopdf container on each machine that hosts the prints service, which runs
 * wkhtmltopdf in it to turn pages into PDF.
 */
public class WkhtmltopdfInstallHelper extends BaseInstallHelper {

    /**
     * 查询是否有weaver-prints-service 服务，有的话需要安装wkhtmltopdf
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
                LogUtil.writeLog("dockerInstall", "", "没有查到weaver-prints-service服务，不需要安装wkhtmltopdf");
                return false;
            }
            Set<String> machineIds = list.stream().map(l -> (String) l.get("machineId")).collect(Collectors.toSet());
            for (String machineId : machineIds) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String ip = machineInfo.getIp();
                boolean succ = installOneWkhtmltopdfOnly(ip);
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] wkhtmltopdf 安装结果 [%s]", ip, succ));
            }
            return true;
        } catch (Exception e) {
            LogUtil.writeLog("dockerInstall", "", String.format("wkhtmltopdf 安装异常 [%s]", XcUtils.getExceptionString(e)));
            return false;
        }
    }

    /**
     * 安装一台wkhtmltopdf
     */
    private boolean installOneWkhtmltopdfOnly(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();

        String installPath = getInstallPath(machineId);
        LogUtil.writeLog("dockerInstall", "", String.format("开始检测[%s] 位置[%s] wkhtmltopdf ", ip, installPath));
        String check = "docker exec wkhtmltopdf /usr/local/bin/wkhtmltopdf --version";
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, check);
        String s = result.getResult();
        if (StringUtils.isNotBlank(s) && s.contains("wkhtmltopdf") && !s.contains("No such container")) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] wkhtmltopdf 已安装过，跳过安装 ", ip, installPath));
            return true;
        }

        result = XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + installPath);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] wkhtmltopdf 创建安装位置结果[%s] ", ip, installPath, result.isSuccess()));

        boolean loadResult = loadImage(ip, "wkhtmltopdf");
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] wkhtmltopdf 加载镜像结果[%s] ", ip, loadResult));
        if (!loadResult) {
            return false;
        }

        String cmd = "docker run --restart=always --name wkhtmltopdf -v [installPath]/workingdir:/opt/wkhtmltopdf/workingdir " +
                "-itd reg.vendor.example/e10/[imageName]:[imageTag]";
        if (MiddlewareContext.isArm(ip)) {
            cmd = "docker run --restart=always --name wkhtmltopdf -v [installPath]/workingdir:/opt/wkhtmltopdf/workingdir " +
                    "-itd [imageName]:[imageTag]";
        }
        Map<String, String> imageInfo = getImageInfo("wkhtmltopdf", machineId);
        cmd = cmd.replace("[installPath]", installPath).replace("[imageName]", imageInfo.get("imageName")).replace("[imageTag]", imageInfo.get("imageTag"));
        writeLog("dockerInstall", "", "开始执行命令：" + cmd);

        String delResult = doLinux(machineId, "docker rm -f wkhtmltopdf", "");
        LogUtil.writeLog("dockerInstall", "", String.format("删除[%s] wkhtmltopdf结果[%s]  ", ip, delResult));
        String runResult = doLinux(machineId, cmd, "");
        LogUtil.writeLog("dockerInstall", "", String.format("启动[%s] wkhtmltopdf结果[%s]  ", ip, runResult));

        String checkResult = doLinux(machineId, check, "");
        LogUtil.writeLog("dockerInstall", "", String.format("检测[%s] wkhtmltopdf结果[%s]  ", ip, checkResult));
        return StringUtils.isNotBlank(checkResult) && checkResult.contains("wkhtmltopdf") && !checkResult.contains("No such container");
    }

    /**
     * wkhtmltopdf_install_path of the install config, else wkhtmltopdf in the e10 install
     * path (install config, then properties file), else beside the monitor's folder.
     */
    private String getInstallPath(String machineId) {
        String wkhtmltopdfPath = InstallConfigUtil.getConfig("wkhtmltopdf_install_path");
        if (StringUtils.isBlank(wkhtmltopdfPath)) {
            String path = InstallConfigUtil.getConfig("e10_install_path");
            if (StringUtils.isBlank(path)) {
                path = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
            }
            if (StringUtils.isNotBlank(path)) {
                wkhtmltopdfPath = path + File.separator + "wkhtmltopdf";
            } else {
                wkhtmltopdfPath = new File(getMonitorPath(machineId)).getParentFile().getAbsolutePath() + File.separator + "wkhtmltopdf";
            }
        }
        return wkhtmltopdfPath;
    }
}
