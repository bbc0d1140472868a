package weaver.monitor.rule.common.util;

import weaver.monitor.log.Logger;

/**
 * Static logging for the rules' helpers.
 */
public class LoggerUtil {

    private static final Logger logger = Logger.getLogger(LoggerUtil.class);

    public static void writeInfoLog(String message) {
        logger.info(message);
    }

    public static void writeErrorLog(Throwable e, String message) {
        logger.error(message, e);
    }
}
