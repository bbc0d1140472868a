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
}
