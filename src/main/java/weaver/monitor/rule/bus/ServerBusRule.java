package weaver.monitor.rule.bus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The bus rule that starts, stops and restarts a registered server with its own scripts
 * (ServerAction), a restart being a stop and then, once nothing listens on the server's port any
 * more (within a minute, else it is not started), a start. The server is given by id, or by ip
 * and app (its name on the machine of that ip). Each answers whether the server had the scripts.
 */
public class ServerBusRule implements BusExecutable {

    @Override
    public Object custom(Map<String, Object> requestParam) {
        throw new UnsupportedOperationException("no custom operation on servers");
    }

    @Override
    public Object stopResin(Map<String, Object> requestParam) {
        return ServerAction.getInstance().stopServer(server(requestParam));
    }

    @Override
    public Object startResin(Map<String, Object> requestParam) {
        return ServerAction.getInstance().startServer(server(requestParam));
    }

    @Override
    public Object restartResin(Map<String, Object> requestParam) {
        Map<String, Object> server = server(requestParam);
        boolean stopped = ServerAction.getInstance().stopServer(server);
        boolean started = ServerAction.getInstance().awaitListening((String) server.get("id"), false, 60000)
                && ServerAction.getInstance().startServer(server);
        return stopped && started;
    }

    /**
     * {id} of the server the request names.
     */
    private static Map<String, Object> server(Map<String, Object> requestParam) {
        String id = (String) requestParam.get("id");
        if (id == null) {
            List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName((String) requestParam.get("app"));
            servers.removeIf(server -> server.getMachineInfo() == null || !server.getMachineInfo().getIp().equals(requestParam.get("ip")));
            if (servers.isEmpty()) {
                throw new IllegalArgumentException("no server " + requestParam.get("app") + " on " + requestParam.get("ip"));
            }
            id = servers.get(0).getId();
        } else if (ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).isEmpty()) {
            throw new IllegalArgumentException("no server " + id);
        }
        Map<String, Object> server = new HashMap<>();
        server.put("id", id);
        return server;
    }
}
