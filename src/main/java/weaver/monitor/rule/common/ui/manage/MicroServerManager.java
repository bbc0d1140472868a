package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The services installed on the machines, whatever task installed them (table server_machine).
 */
public class MicroServerManager {

    private static final MicroServerManager INSTANCE = new MicroServerManager();

    public static MicroServerManager getInstance() {
        return INSTANCE;
    }

    /**
     * The name the service is installed under: its own name.
     */
    public String getFinalServiceNameWithOutTid(String serverName) {
        return serverName;
    }

    /**
     * The rows of the service (keys as ServerMachineManager's).
     */
    public List<Map<String, Object>> queryByServerNameWithOutTid(String serverName) {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList(ServerMachineManager.COLUMNS
                + "where server_name = ? and deleted = 0", serverName);
    }
}
