package weaver.monitor.rule.common.ui.services;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The steps of an installation task: their log, their answers, the record of the steps done
 * (table server_install_step) and the commands they run on the machines.
 */
public class InstallBaseService {

    /**
     * The log the steps write to when they name none.
     */
    public static final String INSTALL_LOG = "install";

    public void writeLog(String msg) {
        writeLog(INSTALL_LOG, "", msg);
    }

    public void writeLog(String logName, String sub, String msg) {
        LogUtil.writeLog(logName, sub, msg);
    }

    public void writeErrorLog(String msg, Exception e) {
        writeErrorLog(INSTALL_LOG, msg, e);
    }

    public void writeErrorLog(String logName, String msg, Exception e) {
        LogUtil.writeLog(logName, "", msg + XcUtils.getExceptionString(e));
    }

    public JsonResponse successed(Object data) {
        JsonResponse response = new JsonResponse();
        response.setSuccess(true);
        response.setCode(0);
        response.setData(data);
        return response;
    }

    /**
     * A failure, with the reason as its data.
     */
    public JsonResponse failed(String msg) {
        JsonResponse response = new JsonResponse();
        response.setSuccess(false);
        response.setCode(-1);
        response.setData(msg);
        return response;
    }

    /**
     * Whether the step is recorded as done for the task, so that it is skipped.
     */
    public boolean checkSkip(String step, String taskId) {
        Integer done = SpringContextUtil.getBean(JdbcTemplate.class).queryForObject(
                "select count(*) from server_install_step where task_id = ? and step = ?", Integer.class, taskId, step);
        if (done > 0) {
            writeLog("taskId=" + taskId + "," + step + "已执行过，跳过");
            return true;
        }
        return false;
    }

    public void updateSuccessStep(String step, String taskId) {
        SpringContextUtil.getBean(JdbcTemplate.class).update(
                "merge into server_install_step(task_id, step) key(task_id, step) values(?, ?)", taskId, step);
    }

    /**
     * Runs the command with sh on the machine execMachineId: on the monitor's machine by the
     * monitor itself, elsewhere by the robot there. What it printed is logged under logName (the
     * install log when blank) and answered; the callers pass the same machine as machineId and
     * blank texts as the last two.
     */
    public String exShellByStrings(String machineId, String execMachineId, String logName, String cmd, String successText,
                                   String failText) {
        String log = StringUtils.isBlank(logName) ? INSTALL_LOG : logName;
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(execMachineId);
        String result;
        if (MachineInfoManager.getInstance().isMasterMonitor(execMachineId)) {
            result = CommandUtil.execSystemCommand(cmd);
        } else {
            result = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
        }
        writeLog(log, "", "[" + machineInfo.getIp() + "] " + result);
        return result;
    }

    /**
     * Whether the service is installed (a row of table server_machine in status 4, enabled).
     */
    public boolean isServerHadInstall(String serverName) {
        Integer installed = SpringContextUtil.getBean(JdbcTemplate.class).queryForObject("select count(*) from server_machine "
                + "where server_name = ? and status = 4 and deleted = 0 and enable = 1", Integer.class, serverName);
        return installed > 0;
    }

    /**
     * The id of the monitor's machine: the machine registered with the monitor's intranet ip.
     */
    public String getMasterMachineId() {
        return MachineInfoManager.getInstance().getMachineIdByIp(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE());
    }

    /**
     * The value of the key in one of the task's properties files, or null.
     */
    public String getEnvProp(String propFile, String key, String taskId) {
        return PropUtil.getProperties(propFile, key);
    }

    protected Logger logger = Logger.getLogger(getClass());

    /**
     * The address of the system's pages: its front end (e10-front) as http://ip:port, or null
     * when none is registered.
     */
    public String getE10Addr() {
        List<ServerInfo> fronts = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front");
        if (fronts.isEmpty() || fronts.get(0).getMachineInfo() == null) {
            return null;
        }
        return "http://" + fronts.get(0).getMachineInfo().getIp() + ":" + fronts.get(0).getServerport();
    }

    /**
     * The password of the around server of that type (table around_server), "" when there is none.
     */
    public String getPassWordByType(String serverName) {
        List<String> passwords = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select password from around_server where type = ? and deleted = 0", String.class, serverName);
        return passwords.isEmpty() || passwords.get(0) == null ? "" : passwords.get(0);
    }

    /**
     * Whether the server was installed in the containers: the system is deployed in containers and
     * the server runs in docker.
     */
    public boolean isServerHadInstallInContainerDeploy(String serverName) {
        return ContainerUtil.isContainerDeploy() && ServiceUtil.isDockerDeploy(serverName);
    }
}
