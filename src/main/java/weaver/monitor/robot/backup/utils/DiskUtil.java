package weaver.monitor.robot.backup.utils;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiskUtil {
    private static Logger logger = LogManager.getLogger(DiskUtil.class);

    /** Free space in whole GB for the given path, or null if the path does not exist. */
    public static Double getFreeDiskSpace(String path) {
        try {
            File file = new File(path);
            Double free = null;
            if (file.exists()) {
                Long freeSpace = file.getFreeSpace();
                // Integer division drops the fraction before conversion, so 5,905,580,032 bytes
                // (5.5 GB) gives 5.0.
                free = Double.parseDouble(String.valueOf(freeSpace / 1024 / 1024 / 1024));
                logger.error("根据路径：" + path + "检查" + file.getAbsolutePath() + "所剩磁盘空间为" + free);
            }

            return free;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
