package weaver.monitor.upgrade.infrastructure.dataobject;

import lombok.Data;

/**
 * A row of table up_task.
 */
@Data
public class UpTaskDo {

    private String taskId;

    private String status;

    private String ip;

    private String pgCodes;

    private int currentBatch;
}
