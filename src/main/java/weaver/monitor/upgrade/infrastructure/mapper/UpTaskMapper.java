package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.util.SpringContextUtil;

/**
 * The upgrade tasks (table up_task).
 */
public class UpTaskMapper extends UpBaseMapper {

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private final BeanPropertyRowMapper<UpTaskDo> rowMapper = new BeanPropertyRowMapper<>(UpTaskDo.class);

    /**
     * The task last created, or null when there is none.
     */
    public UpTaskDo getLastOne() {
        List<UpTaskDo> tasks = jdbcTemplate.query("select * from up_task order by create_time desc limit 1", rowMapper);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * The tasks created after the last one whose upgrade succeeded, newest first.
     */
    public List<UpTaskDo> queryAllTaskAfterLastSuccessTask() {
        return jdbcTemplate.query("select * from up_task where create_time > coalesce((select max(create_time) from up_task where status = ?),"
                + " timestamp '1970-01-01 00:00:00') order by create_time desc", rowMapper, "UPGRADE_SUCCESS");
    }

    /**
     * Records the task's step, ip, packages and batch.
     */
    public void save(UpTaskDo task) {
        jdbcTemplate.update("merge into up_task(task_id, status, ip, pg_codes, current_batch) key(task_id) values(?,?,?,?,?)",
                task.getTaskId(), task.getStatus(), task.getIp(), task.getPgCodes(), task.getCurrentBatch());
    }
}
