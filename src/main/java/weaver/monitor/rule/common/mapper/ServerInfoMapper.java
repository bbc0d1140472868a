package weaver.monitor.rule.common.mapper;

import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

public interface ServerInfoMapper {

    /**
     * The registered servers of that type, each with its machine.
     */
    default List<ServerInfo> getServerInfosByType(String servertype) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                .filter(serverInfo -> servertype.equals(serverInfo.getServertype()))
                .collect(Collectors.toList());
    }
}
