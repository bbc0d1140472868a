package weaver.monitor.rule.common.ui.util;

import weaver.monitor.log.Logger;

/**
 * Work logs of the monitor's tools, each line marked with its category (e.g. robot, clearLog).
 */
public class LogUtil {

    private static final Logger logger = Logger.getLogger(LogUtil.class);

    public static void writeLog(String category, String sub, String message) {
        logger.info("[{}] {} {}", category, sub, message);
    }
}
