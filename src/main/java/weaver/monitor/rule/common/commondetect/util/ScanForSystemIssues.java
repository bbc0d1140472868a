package weaver.monitor.rule.common.commondetect.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Issues of this system that stop an upgrade.
 */
public class ScanForSystemIssues {

    /**
     * What is wrong with the encoding of this server: its default charset must be UTF-8.
     */
    public static List<String> detectServerEncoding() {
        List<String> issues = new ArrayList<>();
        if (!"UTF-8".equalsIgnoreCase(Charset.defaultCharset().name())) {
            issues.add("服务器编码为" + Charset.defaultCharset().name() + "，需为UTF-8");
        }
        return issues;
    }
}
