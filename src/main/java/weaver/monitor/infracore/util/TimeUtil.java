package weaver.monitor.infracore.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates in the names of the upgrade's files.
 */
public class TimeUtil {

    /**
     * Now as yyyyMMddHHmmss.
     */
    public static String getCurrentDateString() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
