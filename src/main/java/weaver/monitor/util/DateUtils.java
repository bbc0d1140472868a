package weaver.monitor.util;

import weaver.monitor.rule.common.util.DateUtil;

/**
 * The date formatting of {@link DateUtil}.
 */
public class DateUtils extends DateUtil {
}
