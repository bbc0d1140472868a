package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.UtilShell;

/**
 * Shell commands on the other machines, run by the robot on each (server plugin, execCommand).
 */
public class XcShellUtils {

    /**
     * Runs the command with sh on the machine with this ip; the result is what it printed.
     */
    public static XcShellResult doLinuxShellRemote2(String ip, String cmd) {
        Map<String, Object> params = new HashMap<>();
        params.put("command", cmd);
        String reply = HttpClient.doPostSecurity("execCommand", "e-monitor-robot-server", ip, params, 1800000, 10000);
        XcShellResult result = new XcShellResult();
        result.setResult(JSON.parseObject(reply).getString("data"));
        result.setSuccess(JSON.parseObject(reply).getIntValue("status") == 1);
        return result;
    }

    /**
     * What the command printed on the machine with this ip.
     */
    public static String doLinuxShellRemote(String ip, String cmd) {
        return doLinuxShellRemote2(ip, cmd).getResult();
    }

    /**
     * What the command printed on the machine with this id.
     */
    public static String doLinuxShellRemoteWithMachineId(String machineId, String cmd) {
        return doLinuxShellRemote(MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), cmd);
    }

    /**
     * Tries each enabled machine anew: ip = whether its robot runs a command there.
     */
    public static Object reFreshAllSession() {
        Map<String, Boolean> sessions = new LinkedHashMap<>();
        for (MachineInfo machine : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            try {
                sessions.put(machine.getIp(), doLinuxShellRemote2(machine.getIp(), "echo 1").isSuccess());
            } catch (Exception e) {
                sessions.put(machine.getIp(), false);
            }
        }
        return sessions;
    }

    /**
     * Runs the command with sh on the monitor's machine, logging it and what it printed in that
     * log; answers what it printed.
     */
    public static String doLinuxShellLocal(String cmd, String logName) {
        String result = UtilShell.doLinuxShellByJava(cmd, 0L, null, null);
        LogUtil.writeLog(logName, "", cmd + "\n" + result);
        return result;
    }

    /**
     * Sends a file of the monitor's machine into the folder on the machine with this ip.
     */
    public static XcShellResult sendFileRemoteWithResult(String ip, String localFile, String remoteDir) {
        XcShellResult result = new XcShellResult();
        String reply = HttpClient.postUpdateSecurity(ip, false, remoteDir, Collections.singletonList(localFile));
        result.setResult(reply);
        result.setSuccess(JSON.parseObject(reply).getIntValue("status") == 1);
        return result;
    }

    public static void sendFileRemote(String ip, String localFile, String remoteDir) {
        sendFileRemoteWithResult(ip, localFile, remoteDir);
    }

    public static boolean isRemoteFileExist(String ip, String path) {
        return RemoteFileUtil.existsSafe(path, ip);
    }
}
