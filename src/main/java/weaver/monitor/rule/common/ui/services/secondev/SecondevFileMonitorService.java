package weaver.monitor.rule.common.ui.services.secondev;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevResult;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * Switches the second-development file monitor, and checks the nodes it works on.
 */
public class SecondevFileMonitorService {

    /**
     * From now on the monitor takes in the file changes that robots report.
     */
    public static Object secondevFileMonitor() {
        SecondevUtil.setValueByKey("fileMonitor", "1");
        return SecondevResult.success("success");
    }

    public Object stopFunctionAPI(Map<String, Object> requestBody) {
        SecondevUtil.setValueByKey("fileMonitor", "0");
        return SecondevResult.success("success");
    }

    /**
     * Whether every code-service node has its share folder, asked through its robot; fails with
     * the ips of those that have not.
     */
    public Object secondevTest() {
        List<ServerInfo> servers = SecondevService.codeServers();
        if (servers.isEmpty()) {
            return SecondevResult.fail("no " + SecondevService.CODE_SERVICE);
        }
        List<String> failed = new ArrayList<>();
        for (ServerInfo server : servers) {
            String sharePath = SecondevUtil.getSharePath(server.getId());
            try {
                if (!RemoteFileUtil.existsForMachineId(sharePath, server.getMachineId())) {
                    failed.add(server.getMachineInfo().getIp() + " has no " + sharePath);
                }
            } catch (Exception e) {
                failed.add(server.getMachineInfo().getIp() + ": " + e.getMessage());
            }
        }
        return failed.isEmpty() ? SecondevResult.success("success") : SecondevResult.fail(String.join("; ", failed));
    }

    /**
     * Pushes the xml files of the copy again, over any that have been overwritten on the nodes.
     */
    public static void xmlCoverCheck() {
        SecondevService.pushSecondevService("xml");
    }
}
