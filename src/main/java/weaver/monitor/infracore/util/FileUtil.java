package weaver.monitor.infracore.util;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Reads files of the upgrade.
 */
public class FileUtil {

    /**
     * The whole text of a file (UTF-8).
     */
    public static String readFileContentByPath(String path) {
        return cn.hutool.core.io.FileUtil.readString(new File(path), StandardCharsets.UTF_8);
    }
}
