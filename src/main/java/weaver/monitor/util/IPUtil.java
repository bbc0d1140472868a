package weaver.monitor.util;

import java.util.regex.Matcher;

public class IPUtil {

    /**
     * The message with each ip (and its :port) replaced by the machine name.
     */
    public static String replaceIpPort(String message, String machineName) {
        return message.replaceAll("\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?", Matcher.quoteReplacement(machineName));
    }
}
