package weaver.monitor.rule.common.cluster;

import weaver.monitor.common.SystemSetting;

/**
 * The monitor's place in the cluster of machines it watches.
 */
public class AppClusterConfig {

    private static final AppClusterConfig INSTANCE = new AppClusterConfig();

    public static AppClusterConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The intranet ip of the monitor's machine: setting local.intranet.ip, by default 127.0.0.1.
     */
    public String getLOCAL_INTRANET_IP_USE() {
        return SystemSetting.getProperty("local.intranet.ip", "127.0.0.1");
    }
}
