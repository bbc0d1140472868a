package weaver.monitor.rule.common.util;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The names of the E10 services of the installation plan (table server_machine).
 */
public class ServerNameUtil {

    /**
     * The name at that place among the E10 services planned and not deleted, in order of name;
     * empty when there is none there.
     */
    public static String getServerNameByIndex(int index) {
        List<String> names = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select distinct server_name from server_machine where server_type = ? and deleted = 0 order by server_name",
                String.class, "E10_MICRO");
        return index >= 0 && index < names.size() ? names.get(index) : "";
    }
}
