package weaver.monitor.rule.common.cluster;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * The resource center's overview: the machine of the monitor, and each enabled machine with its
 * servers. It is made once and made anew by flushResourceCenter, after a change of the machines
 * or servers.
 */
public class ResourceCenterServiceBase {

    private static final ResourceCenterServiceBase INSTANCE = new ResourceCenterServiceBase();

    private volatile Map<String, Object> resourceCenter;

    public static ResourceCenterServiceBase getInstance() {
        return INSTANCE;
    }

    /**
     * The overview: localMachine, and machines, each with its servers.
     */
    public Object init(Map<String, Object> requestBody) {
        if (resourceCenter == null) {
            flushResourceCenter();
        }
        return resourceCenter;
    }

    public synchronized void flushResourceCenter() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Map<String, Object> overview = new LinkedHashMap<>();
        overview.put("localMachine", MachineInfoManager.getInstance().getLocalMachine());
        List<Map<String, Object>> machines = jdbcTemplate.queryForList("select * from machine_info where enable = 1 order by ip");
        for (Map<String, Object> machine : machines) {
            machine.put("servers", jdbcTemplate.queryForList(
                    "select * from server_info where deleted = 0 and machine_id = ? order by server_name", machine.get("id")));
        }
        overview.put("machines", machines);
        resourceCenter = overview;
    }
}
