package weaver.monitor.rule.common.upgrade.manager;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;

/**
 * The registered services that an upgrade works on.
 */
public class UpServerInfoManager {

    private final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);

    public List<UpServerInfo> getAllServerInfos() {
        return toUp(serverInfoManager.getAllServerInfos());
    }

    public List<UpServerInfo> getServerInfosByID(String serverId) {
        return toUp(serverInfoManager.getServerInfosByID(serverId));
    }

    /**
     * The E10 services: the micro services and the front end.
     */
    public List<UpServerInfo> getE10ServerInfoList() {
        return getAllServerInfos().stream().filter(s -> "E10_MICRO".equals(s.getServerType()) || "e10-front".equals(s.getServerName()))
                .collect(Collectors.toList());
    }

    private static List<UpServerInfo> toUp(List<ServerInfo> servers) {
        return servers.stream().map(server -> {
            UpServerInfo up = new UpServerInfo();
            up.setServerId(server.getId());
            up.setServerName(server.getServerName());
            up.setServerType(server.getServertype());
            up.setServerDir(server.getServerDir());
            up.setDataId(server.getDataId());
            up.setMachineInfo(server.getMachineInfo());
            up.setSpecial(!"E10_MICRO".equals(server.getServertype()));
            up.setIncludeEb(server.getIncludeServers() != null
                    && server.getIncludeServers().stream().anyMatch(i -> "weaver-ebuilder-runtime-service".equals(i.getServerName())) ? 1 : 0);
            if (server.getServerDir() != null) {
                File dir = new File(server.getServerDir());
                up.setProjectName(dir.getName());
                up.setInstallPath(server.getInstallPath());
            }
            return up;
        }).collect(Collectors.toList());
    }
}
