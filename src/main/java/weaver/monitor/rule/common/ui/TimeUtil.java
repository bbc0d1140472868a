package weaver.monitor.rule.common.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    /**
     * Now, as yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
