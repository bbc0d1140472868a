package weaver.monitor.util;

import weaver.monitor.common.SystemSetting;

public class ContainerUtil {

    /**
     * Whether the system is deployed in the new containers: setting container.deploy.new = 1.
     */
    public static boolean isNewContainerDeploy() {
        return "1".equals(SystemSetting.getProperty("container.deploy.new", "0"));
    }

    /**
     * Whether the system is deployed in containers: setting container.deploy = 1.
     */
    public static boolean isContainerDeploy() {
        return weaver.monitor.rule.common.util.ContainerUtil.isContainerDeploy();
    }
}
