package weaver.monitor.rule.common.entity.warn;

import lombok.Data;

/**
 * An employee who gets the warnings of a way.
 */
@Data
public class WarnWayEmployee {
    private String warnWayId;
    private String employeeId;
    private Integer enable;
}
