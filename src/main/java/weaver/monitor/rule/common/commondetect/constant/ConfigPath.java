package weaver.monitor.rule.common.commondetect.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * Settings files in the monitor's home.
 */
public class ConfigPath {

    /**
     * The service backup's settings, a hutool setting file.
     */
    public static final String ECOLOGY_BACKUP_PATH = RuntimeUtil.getMonitorPath() + File.separator + "conf" + File.separator
            + "ecologyBackup.setting";

    /**
     * The docker settings (image registry, login), a hutool setting file.
     */
    public static final String DOCKER_CONFIG_PATH = RuntimeUtil.getMonitorPath() + File.separator + "conf" + File.separator
            + "docker.setting";

    /**
     * The switches of the tools, a hutool setting file (update-jdk, update-tomcat).
     */
    public static final String PARAM_PATH = RuntimeUtil.getMonitorPath() + File.separator + "conf" + File.separator
            + "param.setting";

    /**
     * The folder that uploaded packages are kept in, each kind in its own folder; ends with a
     * separator.
     */
    public static final String TEMP_DIR_PATH = RuntimeUtil.getMonitorPath() + File.separator + "temp" + File.separator;

    /**
     * The upgrade's settings (containerType: docker, k8s or no-container), a properties file.
     */
    public static final String UPGRADE_SETTING = RuntimeUtil.getMonitorPath() + File.separator + "conf" + File.separator
            + "upgrade.properties";

    /**
     * The folder of the services' container builds (one folder per service, front/nginx/build for
     * the front end); ends with a separator.
     */
    public static final String DOCKER_SERVER_PATH = RuntimeUtil.getMonitorPath() + File.separator + "versionUpgrade" + File.separator
            + "dockerServer" + File.separator;

    /**
     * The folder of the hot-swap environment config that a package brings.
     */
    public static final String HOT_SWAP_PATH = RuntimeUtil.getMonitorPath() + File.separator + "hotswap" + File.separator;
}
