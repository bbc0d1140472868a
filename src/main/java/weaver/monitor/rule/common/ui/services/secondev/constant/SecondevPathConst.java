package weaver.monitor.rule.common.ui.services.secondev.constant;

import java.io.File;

/**
 * Where the second-development file monitor keeps its things, under the monitor's web root.
 */
public class SecondevPathConst {

    /**
     * The monitor's copy of the second-development files, by their path in the share folder.
     */
    public static String monitBackDir = "secondevBack";

    /**
     * The monitor's config, a properties file.
     */
    public static String configFile = "conf" + File.separator + "secondev.properties";
}
