package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The services that the installation tasks install on each machine (table server_machine).
 * Rows have the keys id, taskId, serverName, serverType, machineId, status, installPath.
 */
public class ServerMachineManager {

    private static final ServerMachineManager INSTANCE = new ServerMachineManager();

    static final String COLUMNS = "select id, task_id taskId, server_name serverName, server_type serverType, machine_id machineId, "
            + "status, install_path installPath from server_machine ";

    public static ServerMachineManager getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> queryByTaskIdAndServerType(String taskId, String serverType) {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList(COLUMNS
                + "where task_id = ? and server_type = ? and deleted = 0", taskId, serverType);
    }

    public List<Map<String, Object>> queryByTypeAndName(String taskId, String serverType, String serverName) {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList(COLUMNS
                + "where task_id = ? and server_type = ? and server_name = ? and deleted = 0", taskId, serverType, serverName);
    }
}
