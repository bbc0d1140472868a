package weaver.monitor.rule.common.ui.fileMonitor.util;

public class CheckUpgradeUtil {

    /**
     * Whether an upgrade task of the upgrade centre is under way. The upgrade centre keeps no
     * task in this monitor, so none is.
     */
    public static boolean getUpgradingTask() {
        return false;
    }
}
