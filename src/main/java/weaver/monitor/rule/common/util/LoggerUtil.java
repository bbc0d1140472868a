package weaver.monitor.rule.common.util;

import java.util.Arrays;

import weaver.monitor.log.Logger;

/**
 * Static logging for the rules' helpers.
 */
public class LoggerUtil {

    private static final Logger logger = Logger.getLogger(LoggerUtil.class);

    public static void writeInfoLog(String message) {
        logger.info(message);
    }

    /**
     * The message with its "{}" filled by the arguments; a last Throwable is logged with its stack.
     */
    public static void writeInfoLog(String message, Object... args) {
        logger.info(message, args);
    }

    public static void writeErrorLog(Throwable e, String message) {
        logger.error(message, e);
    }

    public static void writeErrorLog(Throwable e, String message, Object... args) {
        Object[] withError = Arrays.copyOf(args, args.length + 1);
        withError[args.length] = e;
        logger.error(message, withError);
    }
}
