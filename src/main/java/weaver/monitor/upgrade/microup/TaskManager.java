package weaver.monitor.upgrade.microup;

/**
 * The upgrade tasks' shared texts.
 */
public class TaskManager {

    /**
     * Appended to the message of every failed upgrade operation.
     */
    public static final String commonTip = "（详情请查看升级日志）";
}
