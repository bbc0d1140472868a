package weaver.monitor.rule.common.util;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the JDK that a Tomcat's bin/catalina.sh runs with.
 */
public class JdkPathExtractor {

    private static final Pattern JAVA_HOME = Pattern.compile("^\\s*(?:export\\s+)?(?:JAVA_HOME|JRE_HOME)=[\"']?([^\"'\\s$]+)[\"']?\\s*$",
            Pattern.MULTILINE);

    /**
     * The folder of the first JAVA_HOME (or JRE_HOME) the script sets, without a trailing slash;
     * empty when it sets none.
     */
    public static Optional<String> extractJdkPath(String catalinaShContent) {
        Matcher matcher = JAVA_HOME.matcher(catalinaShContent);
        if (!matcher.find()) {
            return Optional.empty();
        }
        String path = matcher.group(1);
        return Optional.of(path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }
}
