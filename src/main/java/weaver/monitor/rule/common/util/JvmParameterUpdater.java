package weaver.monitor.rule.common.util;

import java.util.regex.Pattern;

/**
 * Brings the JVM options of a start script in line with a newer JDK: the options that JDK 9 and
 * later refuse to start with (permanent generation, CMS and ParNew collectors, the old GC logging
 * flags) are taken out.
 */
public class JvmParameterUpdater {

    static final String REMOVED_OPTION = "-XX:[+-]?(?:PermSize|MaxPermSize|UseParNewGC|UseConcMarkSweepGC|\\w*CMS\\w*|PrintGCDateStamps"
            + "|PrintGCTimeStamps|PrintGCApplicationStoppedTime|PrintHeapAtGC|PrintTenuringDistribution|UseGCLogFileRotation"
            + "|NumberOfGCLogFiles|GCLogFileSize)(?:=[^\\s\"']*)?";

    private static final Pattern AFTER_BLANK = Pattern.compile("[ \\t]+" + REMOVED_OPTION + "(?=[\\s\"']|$)");

    private static final Pattern FIRST = Pattern.compile(REMOVED_OPTION + "(?=[\\s\"']|$)[ \\t]*");

    /**
     * The script without those options, each taken out with the blank that separated it.
     */
    public static String updateJvmParameters(String catalinaShContent) {
        return FIRST.matcher(AFTER_BLANK.matcher(catalinaShContent).replaceAll("")).replaceAll("");
    }

    /**
     * Whether the option (one JVM argument) is one that a newer JDK refuses.
     */
    static boolean isRemoved(String option) {
        return option.trim().matches(REMOVED_OPTION);
    }
}
