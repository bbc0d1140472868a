package weaver.monitor.rule.common.serverOperation;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;

public class ServerProcessPermissionHelper {

    /**
     * Whether the user of the server's process owns the folder, as the robot of the server's
     * machine sees it.
     */
    @Data
    public static class ProcessPermissionCheckResult {
        private Boolean isSame;
        private String msg;
    }

    public static ProcessPermissionCheckResult compareProcessPermissionWithDirUser(String serverId, String dirPath) throws RobotStatusException {
        ServerInfo serverInfo = ServerAction.getInstance().getStatus(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0));
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        if (MonitorAgentStatusHelper.checkAgentLose(machineInfo)) {
            throw new RobotStatusException("the robot of " + machineInfo.getIp() + " is not connected");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("pid", serverInfo.getPid());
        params.put("path", dirPath);
        String reply = HttpClient.doPostSecurity("compareProcessPermissionWithDirUser", "e-monitor-robot-e10", machineInfo.getIp(), params);
        return JSON.parseObject(reply).getJSONObject("data").toJavaObject(ProcessPermissionCheckResult.class);
    }
}
