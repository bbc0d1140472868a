package weaver.monitor.rule.common.bus.complexOpe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The storage nodes of the IM server (weaver-im-leveldb). With more than one, the first by ip
 * (then id) is the master and the others are its slaves.
 */
public class ImLevelDBServerAction {

    public static final String LEVELDB = "weaver-im-leveldb";

    private static final ImLevelDBServerAction INSTANCE = new ImLevelDBServerAction();

    public static ImLevelDBServerAction getInstance() {
        return INSTANCE;
    }

    public static boolean isMasterSalveDeploy() {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(LEVELDB).size() > 1;
    }

    /**
     * "master" or "slave".
     */
    public String getMachineOrderByServer(String serverId) {
        List<ServerInfo> nodes = nodes();
        return !nodes.isEmpty() && nodes.get(0).getId().equals(serverId) ? "master" : "slave";
    }

    /**
     * The slaves of the master; none for a slave.
     */
    public List<ServerInfo> getLeveldbServersByServerId(String serverId) {
        List<ServerInfo> nodes = nodes();
        if (nodes.isEmpty() || !nodes.get(0).getId().equals(serverId)) {
            return new ArrayList<>();
        }
        return nodes.subList(1, nodes.size());
    }

    private static List<ServerInfo> nodes() {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(LEVELDB).stream()
                .sorted(Comparator.comparing((ServerInfo node) -> node.getMachineInfo() == null ? "" : node.getMachineInfo().getIp())
                        .thenComparing(ServerInfo::getId))
                .collect(Collectors.toList());
    }
}
