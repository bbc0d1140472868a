package weaver.monitor.core;

import weaver.monitor.common.SystemSetting;

/**
 * The monitor's configuration values, read from its settings.
 */
public class MonitorConfig {

    public static Object getProperty(String key) {
        return SystemSetting.getProperty(key);
    }
}
