package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Copies a folder with all it holds to the destination, making it.
     */
    public static void copyDirectory(File src, File dest) throws IOException {
        org.apache.commons.io.FileUtils.copyDirectory(src, dest);
    }
}
