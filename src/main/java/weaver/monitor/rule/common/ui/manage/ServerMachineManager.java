package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ServerMachine;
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

    /**
     * The services of the task with their machine: every column of server_machine and ip.
     */
    public List<Map<String, Object>> getAll(String taskId) {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select sm.*, mi.ip from server_machine sm left join machine_info mi "
                + "on sm.machine_id = mi.id where sm.task_id = ? and sm.deleted = 0", taskId);
    }

    /**
     * The services installed and in use.
     */
    public List<ServerMachine> getAllInUse() {
        return SpringContextUtil.getBean(JdbcTemplate.class).query("select * from server_machine where deleted = 0 and enable = 1",
                new BeanPropertyRowMapper<>(ServerMachine.class));
    }

    /**
     * The last installed service of that name (keys as above, and ip), or null when there is none.
     */
    public Map<String, Object> getByServerName(String serverName) {
        List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select sm.id, sm.task_id taskId, "
                + "sm.server_name serverName, sm.server_type serverType, sm.machine_id machineId, sm.status, sm.install_path installPath, mi.ip "
                + "from server_machine sm inner join machine_info mi on sm.machine_id = mi.id where sm.server_name = ? and sm.deleted = 0 "
                + "order by sm.create_time desc", serverName);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
