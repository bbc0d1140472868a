package weaver.monitor.config;

import weaver.monitor.common.RuntimeUtil;

/**
 * Where the monitor is installed, for the installation scripts.
 */
public class AnsibleConfig {

    /**
     * The monitor's home.
     */
    public static String E_MONITOR_ROOT_PATH = RuntimeUtil.getMonitorPath();
}
