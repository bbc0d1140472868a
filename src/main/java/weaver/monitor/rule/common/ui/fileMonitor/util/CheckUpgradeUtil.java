package weaver.monitor.rule.common.ui.fileMonitor.util;

import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;

public class CheckUpgradeUtil {

    /**
     * Whether an upgrade task of the upgrade centre is under way: one recorded (table up_task)
     * since the last that succeeded that overwrites the files, runs the SQL or makes the images,
     * or is past its first batch and not done.
     */
    public static boolean getUpgradingTask() {
        for (UpTaskDo task : new UpTaskMapper().queryAllTaskAfterLastSuccessTask()) {
            Status status = Status.keyOf(task.getStatus());
            if (status == Status.OVERWRITE_FILE || status == Status.EXECUTE_SQL || status == Status.PRODUCT_IMAGE
                    || (task.getCurrentBatch() > 1 && status != Status.UPGRADE_SUCCESS)) {
                return true;
            }
        }
        return false;
    }
}
