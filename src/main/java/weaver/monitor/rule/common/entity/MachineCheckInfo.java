package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * A machine to report to the resource center, and what its check found.
 */
@Data
public class MachineCheckInfo {
    private String ip;
    private Boolean status;
    private String msg;
}
