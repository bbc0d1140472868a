package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * A process of a machine as its robot lists it.
 */
@Data
public class OSProcessSimple {
    private Integer processID;
    private String commandLine;
}
