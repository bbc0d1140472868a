package weaver.monitor.rule.common.warn.common;

import weaver.monitor.common.SystemSetting;

public class CommonUtil {

    /**
     * Whether the server was installed outside the platform: setting out.install.&lt;serverName&gt; = 1.
     */
    public static boolean isOutInstall(String serverName) {
        return "1".equals(SystemSetting.getProperty("out.install." + serverName, "0"));
    }
}
