package weaver.monitor.core;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.util.PropUtil;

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

    /**
     * The middleware the services run in: setting services.mid.type, one of the names below
     * (Tomcat when unset).
     */
    public enum ServicesMidTypeEnum {
        Tomcat, TongWeb, BES, AASV10;

        public static ServicesMidTypeEnum current() {
            return valueOf(SystemSetting.getProperty("services.mid.type", Tomcat.name()));
        }

        public static String getMidType() {
            return current().name();
        }
    }

    public static boolean isServicesTomcat() {
        return ServicesMidTypeEnum.current() == ServicesMidTypeEnum.Tomcat;
    }

    public static boolean isServicesTongWeb() {
        return ServicesMidTypeEnum.current() == ServicesMidTypeEnum.TongWeb;
    }

    public static boolean isServicesBes() {
        return ServicesMidTypeEnum.current() == ServicesMidTypeEnum.BES;
    }

    public static boolean isServicesAasV10() {
        return ServicesMidTypeEnum.current() == ServicesMidTypeEnum.AASV10;
    }

    /**
     * What a migration installs the services into ("tomcat" for Tomcat): setting migration.target.
     */
    public static String migrationTarget = SystemSetting.getProperty("migration.target", "");

    /**
     * Whether the services are deployed the new way (each in its own folder): newDeployType=true in
     * the monitor's app.properties.
     */
    public static boolean newDeployType = "true".equals(PropUtil.getProperties(RuntimeUtil.getMonitorPath() + File.separator + "app.properties",
            "newDeployType"));

    public static boolean isNewDeployType() {
        return newDeployType;
    }
}
