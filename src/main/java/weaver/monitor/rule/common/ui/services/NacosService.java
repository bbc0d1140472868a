package weaver.monitor.rule.common.ui.services;

import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * The Nacos servers of the watched system.
 */
public class NacosService {

    /**
     * Whether Nacos runs standalone: at most one nacos server is registered; while none is, as
     * when the basic tables were cleared for a migration, at most one of the system being migrated
     * (server_info_migration).
     */
    public static boolean isStandAlone() {
        int nacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos").size();
        if (nacos == 0) {
            try {
                nacos = SpringContextUtil.getBean(JdbcTemplate.class).queryForObject(
                        "select count(*) from server_info_migration where deleted = 0 and server_name = ?", Integer.class, "nacos");
            } catch (DataAccessException e) {
                // no system is being migrated
            }
        }
        return nacos <= 1;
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
