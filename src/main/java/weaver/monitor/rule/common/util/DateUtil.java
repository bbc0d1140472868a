package weaver.monitor.rule.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * The time (milliseconds) written in the pattern of SimpleDateFormat.
     */
    public static String formateDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
