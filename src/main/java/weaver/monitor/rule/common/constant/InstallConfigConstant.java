package weaver.monitor.rule.common.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * The installation's settings file, &lt;home&gt;/conf/install.properties.
 */
public class InstallConfigConstant {

    public static final String INSTALL_CONFIG_PATH = RuntimeUtil.getMonitorPath() + File.separator + "conf" + File.separator
            + "install.properties";
}
