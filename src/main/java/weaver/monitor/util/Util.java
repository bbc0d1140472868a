package weaver.monitor.util;

public class Util {

    /**
     * The value as text, or the default when it is null or empty.
     */
    public static String null2String(Object value, String defaultValue) {
        return value == null || value.toString().isEmpty() ? defaultValue : value.toString();
    }
}
