package weaver.monitor.rule.common.ui.systemMigration.services;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Whether two installed services of the migration share a port on one machine.
 */
public class CheckPortDistinctService {

    private final MigrationWsUtil wsUtil;

    public CheckPortDistinctService(MigrationWsUtil wsUtil) {
        this.wsUtil = wsUtil;
    }

    /**
     * False, with each clash told to the page, when two installed services of one machine have
     * the same port. Rows of one machine, folder and port are one service bound twice.
     */
    public boolean checkPortDistinct() {
        List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select server_name, machine_id, "
                + "server_port, install_path from server_machine where deleted = 0 and status = 4 and server_port is not null order by server_name");
        Set<String> used = new HashSet<>();
        Set<String> instances = new HashSet<>();
        boolean distinct = true;
        for (Map<String, Object> row : rows) {
            String port = row.get("machine_id") + ":" + row.get("server_port");
            if (instances.add(port + ":" + row.get("install_path")) && !used.add(port)) {
                distinct = false;
                String msg = "服务" + row.get("server_name") + "的端口" + row.get("server_port") + "与同一机器上的其他服务重复，请修改";
                SystemMigrationLogger.info(msg);
                if (wsUtil != null) {
                    wsUtil.sendWsMessage(msg, 0);
                }
            }
        }
        return distinct;
    }
}
