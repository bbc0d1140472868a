/*
 * Reports a machine's disk usage as a percentage for warning. For the master monitor machine it
 * measures locally: it uses the disk of the first local server directory that gives a value, and
 * otherwise falls back to the monitor path. For any other machine it posts a DISKINFO request to
 * that machine's agent and computes usage from the free and total values returned. It returns null
 * when the agent gives no response or a status other than 1.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.DiskUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class DiskWarnData implements WarnData {
    private static Logger logger = Logger.getLogger(DiskWarnData.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        logger.debug("diskinfo:DiskWarnData-start");
        // The machine id is read from conditions under the key the data source names as its
        // condition field.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(conditions.get(monitorDataSource.getConditionFields()).toString());
        // master代理
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            Map<String, Object> map = getDiskCapacity();
            logger.debug("diskinfo:{}", map);

            // If neither local lookup gave a value, the map has no "usage", so a null value is
            // wrapped.
            return WarnRawDataList.newWarnRawDataList(map.get("usage"));

        }

        String resp = HttpClient.doPostSecurity("DISKINFO",
                "e-monitor-robot-e10", machineInfo.getIp(), new HashMap<>());
        if (resp != null) {
            // The response is trimmed before parsing, so surrounding whitespace does not break the
            // JSON read.
            resp = resp.trim();
            JSONObject jsonObject = new JSONObject(resp);
            int status = jsonObject.getInt("status");
            if (status == 1) {
                JSONObject dataJson = jsonObject.getJSONObject("data");
                double free = dataJson.getDouble("free");
                double total = dataJson.getDouble("total");
                // Used share of total as a percentage. For example, free 40 and total 100 give
                // (100-40)*100/100 = 60.0.
                return WarnRawDataList.newWarnRawDataList(((total - free) * 100) / total);
            }
        }
        return null;
    }

    /**
     * Goes through local servers in list order and returns the first non-null usage. The monitor
     * path is used only when every server directory gives null.
     */
    public Map<String, Object> getDiskCapacity() {
        Map<String, Object> result = new HashMap<String, Object>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
        for (ServerInfo serverInfo : serverInfos) {
            logger.debug("diskinfo:serverinfodir:{}", serverInfo.getServerDir());
            Double usage = DiskUtil.getDiskSpaceUsage(serverInfo.getServerDir());
            if (usage != null) {
                result.put("usage", usage);
                return result;
            }
        }
        // 如果当前服务的磁盘信息获取异常，返回monitor_path对应磁盘详情
        Double usage = DiskUtil.getDiskSpaceUsage(RuntimeUtil.getMonitorPath());
        if (usage != null) {
            result.put("usage", usage);
        }
        return result;
    }
}
