package weaver.monitor.infracore.logger;

import weaver.monitor.log.Logger;

/**
 * The log of the upgrade steps.
 */
public class UpgradeLogger {

    private static final Logger logger = Logger.getLogger(UpgradeLogger.class);

    public void info(String message) {
        logger.info(message);
    }

    /**
     * A step's message; the flag marks the lines the upgrade page follows.
     */
    public void info(String message, boolean stepLog) {
        logger.info(stepLog ? "[step] " + message : message);
    }
}
