package weaver.monitor.rule.common.ui.systemMigration.mapper;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.systemMigration.entity.NacosMessage;
import weaver.monitor.util.SpringContextUtil;

/**
 * The Nacos configs of the migrated services (table nacos_message) and the old environment's
 * nginx.
 */
public class NacosMapper {

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public void destoryNacosMessage() {
        jdbcTemplate().update("delete from nacos_message");
    }

    /**
     * The "ip:port" of the old environment's nginx (the last one of the around services kept
     * from it), null when there is none.
     */
    public String getLastNginxUrl() {
        try {
            List<Map<String, Object>> rows = jdbcTemplate().queryForList(
                    "select ip, port from around_server_migration where deleted = 0 and type = 'nginx'");
            if (rows.isEmpty()) {
                return null;
            }
            Map<String, Object> row = rows.get(rows.size() - 1);
            return row.get("ip") + ":" + row.get("port");
        } catch (Exception e) {
            return null;
        }
    }

    public void insertNacosMessage(NacosMessage message) {
        jdbcTemplate().update("insert into nacos_message (task_id, now_ip, server_name, source_ip, data_id) values (?, ?, ?, ?, ?)",
                message.getTaskId(), message.getNowIp(), message.getServerName(), message.getSourceIp(), message.getData_id());
    }
}
