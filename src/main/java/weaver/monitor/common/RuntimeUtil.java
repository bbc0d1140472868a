package weaver.monitor.common;

import java.io.File;

/**
 * The monitor's home: setting monitor.path, by default the working directory.
 */
public class RuntimeUtil {

    public static String getMonitorPath() {
        return new File(System.getProperty("monitor.path", System.getProperty("user.dir"))).getAbsolutePath();
    }

    public static String getWebAppRootPath() {
        return getMonitorPath();
    }
}
