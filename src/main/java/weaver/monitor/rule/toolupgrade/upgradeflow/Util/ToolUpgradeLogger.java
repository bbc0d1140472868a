package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import weaver.monitor.log.Logger;

/**
 * The log of the upgrade tools and of the data they push out.
 */
public class ToolUpgradeLogger {

    private static final Logger logger = Logger.getLogger(ToolUpgradeLogger.class);

    public static void info(String message) {
        logger.info(message);
    }
}
