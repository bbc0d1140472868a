package weaver.monitor.rule.common.ui.services;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;

/**
 * The Nacos servers of the watched system.
 */
public class NacosService {

    /**
     * Whether Nacos runs standalone: at most one nacos server is registered.
     */
    public static boolean isStandAlone() {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos").size() <= 1;
    }
}
