package weaver.monitor.rule.common.ui.systemMigration.util;

import weaver.monitor.log.Logger;

/**
 * The log of the system migration.
 */
public class SystemMigrationLogger {

    private static final Logger logger = Logger.getLogger(SystemMigrationLogger.class);

    public static void info(String message) {
        logger.info(message);
    }
}
