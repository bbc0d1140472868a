package weaver.monitor.rule.common.base.scan.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;

public class OshiScanHelper {

    /**
     * The processes of the machine, as its robot lists them.
     */
    public static List<OSProcessSimple> getOsProcesses(MachineInfo machineInfo) throws RobotStatusException {
        if (MonitorAgentStatusHelper.checkAgentLose(machineInfo)) {
            throw new RobotStatusException("the robot of " + machineInfo.getIp() + " is not connected");
        }
        String reply = HttpClient.doPostSecurity("getOsProcesses", "e-monitor-robot-e10", machineInfo.getIp(), new HashMap<>());
        return JSON.parseObject(reply).getJSONArray("data").toJavaList(OSProcessSimple.class);
    }
}
