package weaver.monitor.rule.common.util;

import java.io.File;

public class DiskUtil {

    /**
     * How full (percent) the disk of the path is, or null when the path does not exist.
     */
    public static Double getDiskSpaceUsage(String path) {
        File file = new File(path);
        if (!file.exists() || file.getTotalSpace() == 0) {
            return null;
        }
        return (file.getTotalSpace() - file.getFreeSpace()) * 100.0 / file.getTotalSpace();
    }

    /**
     * The free space (GB) of the disk of the path, or null when the path does not exist.
     */
    public static Double getFreeDiskSpace(String path) {
        File file = new File(path);
        return file.exists() ? file.getUsableSpace() / 1024.0 / 1024 / 1024 : null;
    }
}
