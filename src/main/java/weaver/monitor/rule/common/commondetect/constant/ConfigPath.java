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
}
