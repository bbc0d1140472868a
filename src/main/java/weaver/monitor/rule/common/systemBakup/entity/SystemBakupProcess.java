package weaver.monitor.rule.common.systemBakup.entity;

import lombok.Builder;
import lombok.Data;

/**
 * The progress of one file of a service backup run (table system_bakup_process).
 */
@Data
@Builder
public class SystemBakupProcess {
    private String taskId;
    private String fileName;
    private String status;
    private String process;
    private String endTime;
}
