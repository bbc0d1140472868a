package weaver.monitor.rule.common.util;

import weaver.monitor.common.SystemSetting;

public class ContainerUtil {

    /**
     * Whether the system is deployed in containers: setting container.deploy = 1.
     */
    public static boolean isContainerDeploy() {
        return "1".equals(SystemSetting.getProperty("container.deploy", "0"));
    }
}
