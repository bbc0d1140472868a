// Stand-in for the date helper of an outside library: formats a date with a pattern.
package com.weaver.common.lndevops.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    public static String getFormartString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
