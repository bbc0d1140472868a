package weaver.monitor.util;

public class Util {

    /**
     * The value as text, or the default when it is null or empty.
     */
    public static String null2String(Object value, String defaultValue) {
        return value == null || value.toString().isEmpty() ? defaultValue : value.toString();
    }

    /**
     * The value as text, or "" when it is null.
     */
    public static String null2String(Object value) {
        return null2String(value, "");
    }

    /**
     * Whether the text is null or only blanks.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(java.util.Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isWin() {
        return System.getProperty("os.name").toLowerCase().startsWith("win");
    }

    public static int getIntValue(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static String join(java.util.Iterator<String> values, char separator) {
        StringBuilder joined = new StringBuilder();
        while (values.hasNext()) {
            joined.append(joined.length() > 0 ? String.valueOf(separator) : "").append(values.next());
        }
        return joined.toString();
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getCurrentDateString() {
        return java.time.LocalDate.now().toString();
    }
}
