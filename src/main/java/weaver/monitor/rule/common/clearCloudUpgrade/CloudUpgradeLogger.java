package weaver.monitor.rule.common.clearCloudUpgrade;

import weaver.monitor.log.Logger;

/**
 * The log of the cloud upgrade.
 */
public class CloudUpgradeLogger {

    private static final Logger logger = Logger.getLogger(CloudUpgradeLogger.class);

    public static void info(String message) {
        logger.info(message);
    }
}
