package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * A source of warning data: the check (a WarnData class) and what it is asked for. Condition
 * field "machine_id" asks it once for each enabled machine, any other once for each server, with
 * {field: id}. Result type: 1 yes/no, 2 a number held against the thresholds, 3 a text.
 */
@Data
public class MonitorDataSource {
    @TableId
    private String id;
    private String datasourceName;
    private String className;
    private String conditionFields;
    private Integer resultType;
}
