package weaver.monitor.rule.common.upgrade.manager;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The micro services of the system (table up_micro_server).
 */
public class UpMicroServerManager {

    /**
     * The database a micro service uses (its data id), or null when it is not known.
     */
    public String getDbNameByServerName(String serverName) {
        return SpringContextUtil.getBean(JdbcTemplate.class).query("select data_id from up_micro_server where server_name = ?",
                rs -> rs.next() ? rs.getString(1) : null, serverName);
    }
}
