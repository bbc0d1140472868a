package weaver.monitor.infracore.util;

/**
 * The free space of a disk here.
 */
public class DiskUtil {

    public static Double getFreeDiskSpace(String path) {
        return weaver.monitor.rule.common.util.DiskUtil.getFreeDiskSpace(path);
    }
}
