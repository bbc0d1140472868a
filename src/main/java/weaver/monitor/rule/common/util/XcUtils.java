package weaver.monitor.rule.common.util;

import cn.hutool.core.exceptions.ExceptionUtil;

public class XcUtils {

    /**
     * The exception with its stack trace, as text.
     */
    public static String getExceptionString(Exception e) {
        return ExceptionUtil.stacktraceToString(e, -1);
    }
}
