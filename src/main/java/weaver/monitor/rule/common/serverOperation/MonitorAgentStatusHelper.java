package weaver.monitor.rule.common.serverOperation;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MonitorAgentManager;

public class MonitorAgentStatusHelper {

    /**
     * Whether the machine's robot is not connected to the monitor.
     */
    public static boolean checkAgentLose(MachineInfo machineInfo) {
        return MonitorAgentManager.getInstance().getClientIdByMachineId(machineInfo.getId()) == null;
    }
}
