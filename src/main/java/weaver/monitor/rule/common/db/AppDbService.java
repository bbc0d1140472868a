package weaver.monitor.rule.common.db;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The monitor's own database.
 */
public class AppDbService {

    private static final AppDbService INSTANCE = new AppDbService();

    public static AppDbService getInstance() {
        return INSTANCE;
    }

    /**
     * The name of the schema the monitor works in.
     */
    public String getDbName() {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForObject("select schema()", String.class);
    }
}
