package weaver.monitor.rule.common.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of an application's JDBC url, e.g. jdbc:mysql://10.0.0.5:3306/e10?useSSL=false.
 */
public class AppDbUtils {

    /**
     * The host of the url of that database type (mysql).
     */
    public static String getDbIp(String url, String dbType) {
        Matcher matcher = Pattern.compile("jdbc:" + Pattern.quote(dbType) + "://([^:/?,]+)").matcher(url);
        if (!matcher.find()) {
            throw new IllegalArgumentException("not a " + dbType + " url: " + url);
        }
        return matcher.group(1);
    }

    /**
     * The port given after that host in the url; 3306 when none is given.
     */
    public static int getDbPort(String url, String ip) {
        Matcher matcher = Pattern.compile(Pattern.quote(ip) + ":(\\d+)").matcher(url);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 3306;
    }
}
