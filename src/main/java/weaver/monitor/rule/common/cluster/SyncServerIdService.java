package weaver.monitor.rule.common.cluster;

import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * Brings the monitor's record of a server (table server_info) in line with the server as it runs.
 */
public class SyncServerIdService {

    /**
     * Checks the server and records its status and pid, as ServerAction.getStatus does; answers
     * the server as recorded now.
     */
    public static ServerInfo syncServerInfo(ServerInfo serverInfo) {
        return ServerAction.getInstance().getStatus(serverInfo);
    }
}
