package weaver.monitor.rule.common.ui.services;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;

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

    /**
     * The address (ip:port) of each around service, by its type.
     */
    public static Map<String, String> aroundPropMap = new HashMap<>();

    /**
     * Reads the around services of the system into aroundPropMap.
     */
    public void initAroundPropMap() {
        Map<String, String> map = new HashMap<>();
        for (Map<String, Object> around : AroundServerManager.getInstance().queryAll()) {
            map.put(String.valueOf(around.get("type")), around.get("ip") + ":" + around.get("port"));
        }
        aroundPropMap = map;
    }
}
