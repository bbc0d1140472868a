package weaver.monitor.cloudupgrade.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * Files of the cloud upgrade.
 */
public class CloudConstant {

    /**
     * The thresholds of the upgrade SQL rules (assignTables, tableDataCount), a properties file.
     */
    public static String upSqlRuleConfigPath = RuntimeUtil.getMonitorPath() + File.separator + "conf" + File.separator + "upSqlRule.properties";
}
