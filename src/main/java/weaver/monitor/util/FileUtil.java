package weaver.monitor.util;

/**
 * The file helpers of {@link weaver.monitor.rule.common.util.FileUtil}.
 */
public class FileUtil extends weaver.monitor.rule.common.util.FileUtil {
}
