package weaver.monitor.rule.common.upgrade.manager;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;

/**
 * The machines of an upgrade: which one is the monitor's own.
 */
public class UpMachineInfoManager {

    public boolean inMasterMonitor(String machineId) {
        return MachineInfoManager.getInstance().isMasterMonitor(machineId);
    }

    /**
     * The monitor's own machine.
     */
    public MachineInfo getLocalMachine() {
        return MachineInfoManager.getInstance().getEnableMachineInfo().stream()
                .filter(m -> MachineInfoManager.getInstance().isMasterMonitor(m.getId())).findFirst().orElse(null);
    }
}
