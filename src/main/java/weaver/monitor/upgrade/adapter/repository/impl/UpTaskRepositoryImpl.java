package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.ArrayList;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The upgrade tasks (table up_task).
 */
public class UpTaskRepositoryImpl {

    public static final String UPGRADE_SUCCESS = "UPGRADE_SUCCESS";

    /**
     * The ids of the tasks whose upgrade succeeded.
     */
    public ArrayList<String> getSuccessTaskIds() {
        return new ArrayList<>(SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select task_id from up_task where status = ?", String.class, UPGRADE_SUCCESS));
    }
}
