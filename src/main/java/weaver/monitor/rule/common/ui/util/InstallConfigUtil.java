package weaver.monitor.rule.common.ui.util;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The settings of the installation tasks (table server_install_config: task, key, value).
 */
public class InstallConfigUtil {

    public static void updateConfig(String taskId, String key, String value) {
        SpringContextUtil.getBean(JdbcTemplate.class).update("merge into server_install_config(task_id, config_key, config_value, "
                + "update_time) key(task_id, config_key) values(?, ?, ?, current_timestamp)", taskId, key, value);
    }

    /**
     * The value of the key in that task's settings, or null.
     */
    public static String getConfig(String taskId, String key) {
        List<String> values = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select config_value from server_install_config where task_id = ? and config_key = ?", String.class, taskId, key);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The value of the key that a task set last, or null.
     */
    public static String getConfig(String key) {
        List<String> values = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select config_value from server_install_config where config_key = ? order by update_time desc limit 1", String.class, key);
        return values.isEmpty() ? null : values.get(0);
    }
}
