package weaver.monitor.rule.common.ui.systemMigration.services;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * Installs the around services of a migration and records them as the system's around services.
 */
public class MigrationAroundService {

    /**
     * Runs install.sh in the install folder of each around service of the task still to install
     * (status 0) on its machine; one that succeeds gets status 4 and its row in around_server,
     * one that fails status 5. Whether all succeeded.
     */
    public boolean inserIntoBasicDataByInstallAPI(String taskId) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select sm.id, sm.server_name, sm.server_port, sm.install_path, mi.ip "
                + "from server_machine sm inner join machine_info mi on sm.machine_id = mi.id where sm.task_id = ? "
                + "and sm.server_type = 'around_server' and sm.deleted = 0 and sm.status = 0", taskId);
        boolean allSuccess = true;
        for (Map<String, Object> row : rows) {
            String serverName = (String) row.get("server_name");
            String ip = (String) row.get("ip");
            boolean success;
            try {
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "sh " + row.get("install_path") + "/install.sh");
                success = result.isSuccess();
                SystemMigrationLogger.info("安装周边" + serverName + "(" + ip + ")结果:" + result);
            } catch (RuntimeException e) {
                success = false;
                SystemMigrationLogger.info("安装周边" + serverName + "(" + ip + ")异常:" + e.getMessage());
            }
            jdbcTemplate.update("update server_machine set status = ? where id = ?", success ? 4 : 5, row.get("id"));
            if (success) {
                jdbcTemplate.update("insert into around_server (type, ip, port, deleted) values (?, ?, ?, 0)", serverName, ip, row.get("server_port"));
            }
            allSuccess &= success;
        }
        return allSuccess;
    }
}
