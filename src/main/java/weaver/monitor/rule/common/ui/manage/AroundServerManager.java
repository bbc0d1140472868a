package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The around services of the system (table around_server; those of the environment a migration
 * came from in around_server_migration). Rows have the keys type, ip, port, username, password,
 * account.
 */
public class AroundServerManager {

    private static final AroundServerManager INSTANCE = new AroundServerManager();

    private static final String COLUMNS = "select type, ip, port, username, password, account from ";

    public static AroundServerManager getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> queryAll() {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList(COLUMNS + "around_server where deleted = 0");
    }

    public List<Map<String, Object>> queryAllMigration() {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList(COLUMNS + "around_server_migration where deleted = 0");
    }

    public List<Map<String, Object>> queryByType(String type) {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList(COLUMNS + "around_server where deleted = 0 and type = ?", type);
    }
}
