/*
 * Reports whether the monitor agent on the machine named by machine_id is lost. The check is
 * delegated to MonitorAgentStatusHelper after skipping new-container deployments, one fixed
 * machine id, and machines created within the last hour.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;

public class MonitorAgentLoseWarning implements WarnData {

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource,
                                   Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        String machineId = (String) conditions.get("machine_id");
        if (machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Long createTime = CreateServerService.createServerMark.get(machineInfo.getIp());
        // 3600 * 1000 ms is one hour: a machine whose IP was marked by CreateServerService 30
        // minutes ago is still reported as not lost.
        if (createTime != null && (System.currentTimeMillis() - createTime < 3600 * 1000)) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        return WarnRawDataList.newWarnRawDataList(MonitorAgentStatusHelper.checkAgentLose(machineInfo));
    }

}
