/*
 * Counts status events per server that no matching stop operation in the operation log explains,
 * and warns on the second consecutive one. The counter lives in a static map shared by every
 * instance of the class. In the new container deployment, getData looks for servers on the same
 * machine name deleted in the last five minutes and checks for a recent stopDeployment.json entry.
 * Otherwise checkInVM refreshes the status and looks for stopserver.json or startserver.json
 * entries. A matching stop entry resets the counter, anything else adds one, and reaching 2
 * returns true and resets it to zero.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoUpdateStatusTime;
import weaver.monitor.rule.common.mapper.OperationLogMapper;
import weaver.monitor.rule.common.mapper.ServerInfoUpdateStatusTimeMapper;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class AppStopStatusWarning implements WarnData {

    /**
     * Both mappers are fetched from the Spring context when an instance is built, so the context
     * must already be running.
     */
    private OperationLogMapper operationLogMapper = SpringContextUtil.getBean(OperationLogMapper.class);
    private ServerInfoUpdateStatusTimeMapper serverInfoUpdateStatusTimeMapper = SpringContextUtil.getBean(ServerInfoUpdateStatusTimeMapper.class);

    /**
     * Keyed by server id and holds the consecutive count. Being static, it carries over between
     * calls and instances.
     */
    private static Map<String, Integer> count = new HashMap<>();

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {
            // This class reads the lowercase "server_id" key from conditions.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("server_id")).get(0);

            Date endDelTime = new Date();
            // The window is the five minutes ending now, and it is used both for deletions and for
            // the log search.
            Date startDelTime = DateUtils.addMinutes(endDelTime, -5);

            // Lists history servers on this machine name deleted inside the window, then drops
            // those whose machine is a master monitor.
            List<ServerInfo> findServers = ServerInfoManager.getInstance(ActionType.OTHER).getHistoryServerInfosByMachineNameAndDel(serverInfo.getMachineInfo().getMachineName(), startDelTime, endDelTime).stream()
                    .filter(serverInfo1 -> !MachineInfoManager.getInstance().isMasterMonitor(serverInfo1.getMachineInfo().getId()))
                    .collect(Collectors.toList());

            // With no recent deletion the call returns false and leaves the counter as it is.
            if (findServers.size() == 0) {
                return WarnRawDataList.newWarnRawDataList(false);
            }
            // Finds the newest entry after the window start whose introduce text contains the
            // server name and whose operation is stopDeployment.json. "limit 1" is appended to the
            // SQL as written.
            OperationLog operationLog = operationLogMapper.selectOne(
                    new LambdaQueryWrapper<OperationLog>()
                            .like(OperationLog::getIntroduce, serverInfo.getServerName())
                            .gt(OperationLog::getOperationTime, startDelTime)
                            .and(
                                wrapperAnd -> wrapperAnd.eq(OperationLog::getOperationName, "stopDeployment.json")
                            )
                            .orderByDesc(OperationLog::getOperationTime)
                            .last("limit 1"));
            if (operationLog != null) {
                count.put(serverInfo.getId(), 0);
            } else {
                Integer c = count.get(serverInfo.getId());
                if (c == null) {
                    c = 0;
                }
                count.put(serverInfo.getId(), c + 1);
            }
            // Trace: with no log, the first call sets 1 and returns false, and the second sets 2,
            // returns true and resets to 0. A stop entry in between puts it back at 0.
            if (count.get(serverInfo.getId()) >= 2) {
                count.put(serverInfo.getId(), 0);
                return WarnRawDataList.newWarnRawDataList(true);
            }
            return WarnRawDataList.newWarnRawDataList(false);
        }
        return WarnRawDataList.newWarnRawDataList(checkInVM(conditions));
    }

    private Object checkInVM(Map<String, Object> conditions) {
        // 服务处于监控中且状态为1时，以服务状态更新时间为基准，查找最近一次停服或启服操作：
        // 若为停服则计数清零，否则计数加一，连续两次即预警。
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("server_id")).get(0);

        ServerAction serverAction = ServerAction.getInstance();
        serverInfo = serverAction.getStatus(serverInfo);
        // Monitoring off, or any status other than 1, resets the counter. The shared threshold
        // check below then returns false.
        if (serverInfo.getMonitorstatus() == 0 || serverInfo.getServerstatus() != 1) {
            count.put(serverInfo.getId(), 0);
        } else {
            ServerInfoUpdateStatusTime serverInfoUpdateStatusTime = serverInfoUpdateStatusTimeMapper.selectById(serverInfo.getId());
            // Without a status update record, or with one older than 300000 ms (five minutes), the
            // method returns false and leaves the counter as it is.
            if (serverInfoUpdateStatusTime == null) {
                return false;
            }
            if (System.currentTimeMillis() - serverInfoUpdateStatusTime.getUpdateTime().getTime() > 1000 * 5 * 60) {
                return false;
            }
            // 也就是服务上次更新时间， 开始找5分钟内停服或者启服操作的日志
            Date fiveMinutesAgo = DateUtils.addMinutes(serverInfoUpdateStatusTime.getUpdateTime(), -5);

            // Here introduce is matched against the server id, not the name. Either a stop or a
            // start entry qualifies, and the newest one wins.
            OperationLog operationLog = operationLogMapper.selectOne(
                    new LambdaQueryWrapper<OperationLog>()
                            .like(OperationLog::getIntroduce, conditions.get("server_id"))
                            .gt(OperationLog::getOperationTime, fiveMinutesAgo)
                            .and(
                                    wrapperAnd -> wrapperAnd.eq(OperationLog::getOperationName, "stopserver.json")
                                    .or(
                                        wrapper -> wrapper.eq(OperationLog::getOperationName, "startserver.json")
                                    )
                                    )
                            .orderByDesc(OperationLog::getOperationTime)
                            .last("limit 1"));
            // Only a stop entry resets the count. A newest entry of startserver.json, or no entry
            // at all, still adds one.
            if (operationLog != null && operationLog.getOperationName().equals("stopserver.json")) {
                count.put(serverInfo.getId(), 0);
            } else {
                Integer c = count.get(serverInfo.getId());
                if (c == null) {
                    c = 0;
                }
                count.put(serverInfo.getId(), c + 1);
            }
        }

        // Both branches end here, so a reset from the first branch always gives false.
        if (count.get(serverInfo.getId()) >= 2) {
            count.put(serverInfo.getId(), 0);
            return true;
        } else {
            return false;
        }
    }

}
