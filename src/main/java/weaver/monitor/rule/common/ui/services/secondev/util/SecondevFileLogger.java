package weaver.monitor.rule.common.ui.services.secondev.util;

import weaver.monitor.log.Logger;

/**
 * The log of the second-development file monitor.
 */
public class SecondevFileLogger {

    private static final SecondevFileLogger INSTANCE = new SecondevFileLogger();

    private final Logger logger = Logger.getLogger(SecondevFileLogger.class);

    public static SecondevFileLogger getInstance() {
        return INSTANCE;
    }

    public void info(String message) {
        logger.info(message);
    }
}
