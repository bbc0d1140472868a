package weaver.monitor.rule.template;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ExamineType;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * An examine rule: on its cron the scheduler runs its examine and records the result (table
 * examine_result).
 */
public abstract class ExamineExecutableTemplate extends CronScheduleRuleTemplate {

    public abstract String getDesc();

    public abstract ExamineType getExamineType();

    public abstract String getName();

    public abstract ExamineResult examine(Map<String, Object> data);

    public abstract RepairResult repair(Map<String, Object> data);

    public abstract RepairResult rollback(Map<String, Object> data);

    @Override
    public void process() {
        ExamineResult result = examine(new HashMap<>());
        SpringContextUtil.getBean(JdbcTemplate.class).update(
                "insert into examine_result(rule_name, examine_type, warning, repair_action_type, data, examine_time) values(?,?,?,?,?,?)",
                getName(), getExamineType().name(), result.isWarning(), String.valueOf(result.getRepairActionType()),
                JSON.toJSONString(result.getData()), new Timestamp(System.currentTimeMillis()));
    }
}
