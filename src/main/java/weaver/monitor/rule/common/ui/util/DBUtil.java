package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.vo.output.check.CheckDbResult;

public class DBUtil {

    /**
     * Whether the machine's robot can connect to the database (params url, username, password).
     */
    public static CheckDbResult remoteCheckDbConnection(String machineId, Map<String, String> dbParams) throws RobotStatusException {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (MonitorAgentStatusHelper.checkAgentLose(machineInfo)) {
            throw new RobotStatusException("the robot of " + machineInfo.getIp() + " is not connected");
        }
        String reply = HttpClient.doPostSecurity("checkDbConnection", "e-monitor-robot-e10", machineInfo.getIp(), new HashMap<>(dbParams));
        return JSON.parseObject(reply).getJSONObject("data").toJavaObject(CheckDbResult.class);
    }
}
