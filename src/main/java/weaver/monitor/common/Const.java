package weaver.monitor.common;

import org.apache.commons.lang3.time.FastDateFormat;

public class Const {

    /**
     * Thread-safe: the packet handlers share it.
     */
    public static final FastDateFormat SIMPLE_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public static final String UTF8_CHARSET = "UTF-8";
}
