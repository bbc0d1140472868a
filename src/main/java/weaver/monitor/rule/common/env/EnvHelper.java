package weaver.monitor.rule.common.env;

import weaver.monitor.common.SystemSetting;

/**
 * How the services around the system are deployed.
 */
public class EnvHelper {

    /**
     * Whether the services around the system (office converters, browsers) run in containers:
     * setting around.container = 1, read anew each time.
     */
    public static boolean isAroundContainer() {
        return "1".equals(SystemSetting.getRealProperty("around.container", "0"));
    }

    /**
     * Whether the whole system runs in containers: setting all.container = 1, read anew each time.
     */
    public static boolean isAllContainer() {
        return "1".equals(SystemSetting.getRealProperty("all.container", "0"));
    }
}
