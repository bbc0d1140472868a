package weaver.monitor.rule.common.ui.manage;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.bean.ServerMachine;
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

    /**
     * The micro service of that name (table micro_server), or null when there is none.
     */
    public Map<String, Object> queryMicroByName(String serverName) {
        List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select * from micro_server where server_name = ?", serverName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The product the service belongs to; its own name when it has none.
     */
    public String getProductByServerName(String serverName) {
        Map<String, Object> micro = queryMicroByName(serverName);
        return micro == null || micro.get("product_name") == null ? serverName : (String) micro.get("product_name");
    }

    /**
     * Records the service as one the task installs on the machine (status 0, to install).
     */
    public void saveServerAndMachine(ServerMachine serverMachine) {
        SpringContextUtil.getBean(JdbcTemplate.class).update("insert into server_machine (id, task_id, server_name, server_type, machine_id, "
                        + "server_port, install_path, product_name, status, enable, deleted, create_time) values (?, ?, ?, ?, ?, ?, ?, ?, 0, 1, 0, ?)",
                serverMachine.getId(), serverMachine.getTaskId(), serverMachine.getServerName(), serverMachine.getServerType(),
                serverMachine.getMachineId(), serverMachine.getServerPort(), serverMachine.getInstallPath(), serverMachine.getProductName(),
                new Timestamp(System.currentTimeMillis()));
    }

    /**
     * The machines (ip) and ports (server_port) the service is installed on.
     */
    public List<Map<String, Object>> queryAllByServerName(String serverName) {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select mi.ip, sm.server_port from server_machine sm inner join "
                + "machine_info mi on sm.machine_id = mi.id where sm.server_name = ? and sm.deleted = 0", serverName);
    }

    /**
     * Forgets the service's places in the task.
     */
    public void deleteByServerNameAndTid(String taskId, String serverName) {
        SpringContextUtil.getBean(JdbcTemplate.class).update("delete from server_machine where task_id = ? and server_name = ?", taskId, serverName);
    }

    /**
     * The service's place in the task with the memory it starts with (init_xmx, MB), or null.
     */
    public Map<String, Object> queryByTidAndSName(String taskId, String serverName) {
        List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select sm.*, m.init_xmx from server_machine sm "
                + "left join micro_server m on m.server_name = sm.server_name where sm.task_id = ? and sm.server_name = ? and sm.deleted = 0",
                taskId, serverName);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
