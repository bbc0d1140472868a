package weaver.monitor.upgrade.microup;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * The folders of the upgrade in the monitor's home.
 */
public class GCONSTUClient {

    private static final String UP = RuntimeUtil.getMonitorPath() + File.separator + "versionUpgrade" + File.separator;

    public static String emonitorRootPath = RuntimeUtil.getMonitorPath() + File.separator;

    public static String upgradeCenterPath = UP;

    public static String unzipVersionTempPath = UP + "unzipVersionTemp" + File.separator;

    public static String jarupgradePackage_master = UP + "jarupgradePackage" + File.separator;

    public static String dockerServer = ConfigPath.DOCKER_SERVER_PATH;

    public static String uploadPackage_master = UP + "uploadPackage";

    public static String versionInfoHisPath = UP + "versionInfoHis" + File.separator;
}
