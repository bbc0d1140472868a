package weaver.monitor.rule.common.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * Folders of the installation on the monitor's machine.
 */
public class InstallConstant {

    /**
     * The installation package: &lt;home&gt;/package/.
     */
    public static final String PACKAGE_PATH = RuntimeUtil.getMonitorPath() + File.separator + "package" + File.separator;

    /**
     * The service folders that the service images are built from, one folder per service name.
     */
    public static final String DOCKER_ECOLOGY = PACKAGE_PATH + "docker" + File.separator + "ecology";

    /**
     * The Nacos config files of each installation task.
     */
    public static final String NACOS_FILE_PATH = PACKAGE_PATH + "nacos" + File.separator;
}
