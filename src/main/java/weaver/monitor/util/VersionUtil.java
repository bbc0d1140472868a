package weaver.monitor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version numbers in names: picking them out and comparing them.
 */
public class VersionUtil {

    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    /**
     * The first dotted number in the text (e-monitor-update-V1.2.3.zip gives 1.2.3), empty when
     * there is none.
     */
    public static String pickUpVersionStr(String text) {
        Matcher matcher = VERSION.matcher(Util.null2String(text));
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Compares two dotted versions part by part; a missing part counts as 0.
     */
    public static int compareVersion(String v1, String v2) {
        String[] a = Util.null2String(v1).split("\\.");
        String[] b = Util.null2String(v2).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Util.getIntValue(a[i], 0) : 0;
            long y = i < b.length ? Util.getIntValue(b[i], 0) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }
}
