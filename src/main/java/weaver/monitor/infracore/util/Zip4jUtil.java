package weaver.monitor.infracore.util;

import java.io.File;

import net.lingala.zip4j.ZipFile;

/**
 * Zips a folder with zip4j.
 */
public class Zip4jUtil {

    /**
     * Zips the folder itself (its name the top entry) into the zip file.
     */
    public static void zipFolder(String srcDir, String zipPath) throws Exception {
        try (ZipFile zip = new ZipFile(zipPath)) {
            zip.addFolder(new File(srcDir));
        }
    }
}
