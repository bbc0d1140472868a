package weaver.monitor.rule.common.ui.util;

import weaver.monitor.common.SystemSetting;

public class ServiceUtil {

    /**
     * Whether the server runs in docker: setting docker.deploy.&lt;serverName&gt; = 1.
     */
    public static boolean isDockerDeploy(String serverName) {
        return "1".equals(SystemSetting.getProperty("docker.deploy." + serverName, "0"));
    }
}
