package weaver.monitor.common;

import java.io.File;

/**
 * The monitor's home: setting monitor.path, by default the working directory.
 */
public class RuntimeUtil {

    /**
     * The monitor's home when the monitor started.
     */
    public static final String E_MONITOR_ROOT_PATH = getMonitorPath();

    public static String getMonitorPath() {
        return new File(System.getProperty("monitor.path", System.getProperty("user.dir"))).getAbsolutePath();
    }

    public static String getWebAppRootPath() {
        return getMonitorPath();
    }

    /**
     * The folder of the monitor's settings files, &lt;home&gt;/conf.
     */
    public static String getMonitorAppConf() {
        return getMonitorPath() + File.separator + "conf";
    }

    /**
     * The folder of the settings that steer single operations, &lt;home&gt;/ext-config.
     */
    public static String getExtConfigFilePath() {
        return getMonitorPath() + File.separator + "ext-config";
    }
}
