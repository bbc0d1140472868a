package weaver.monitor.core;

import weaver.monitor.common.SystemSetting;

/**
 * How the watched system is deployed.
 */
public class PlatformConfigHelper {

    /**
     * Whether the system runs as jars, not in an application server: setting jar.deploy = 1.
     */
    public static boolean withJar = "1".equals(SystemSetting.getProperty("jar.deploy", "0"));

    /**
     * Whether the system is deployed in Tomcat: setting tomcat.deploy = 1.
     */
    public static boolean isTomcat() {
        return "1".equals(SystemSetting.getProperty("tomcat.deploy", "0"));
    }

    /**
     * Whether the system is deployed on the domestic (xinchuang) platform: setting xc.deploy = 1.
     */
    public static boolean isXC() {
        return "1".equals(SystemSetting.getProperty("xc.deploy", "0"));
    }
}
