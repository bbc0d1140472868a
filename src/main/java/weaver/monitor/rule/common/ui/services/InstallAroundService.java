package weaver.monitor.rule.common.ui.services;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The around services that an installation task installs.
 */
public class InstallAroundService {

    /**
     * The around services of the task, each with id, serverName, serverPort, installPath,
     * machineId, ip and status.
     */
    public List<Map<String, Object>> getAroundServiceList(String taskId) {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select sm.id, sm.server_name serverName, sm.server_port serverPort, "
                + "sm.install_path installPath, sm.machine_id machineId, mi.ip, sm.status from server_machine sm left join machine_info mi "
                + "on sm.machine_id = mi.id where sm.task_id = ? and sm.server_type = 'around_server' and sm.deleted = 0", taskId);
    }
}
