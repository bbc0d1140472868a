package weaver.monitor.upgrade.microup;

import java.io.File;


/**
 * Unzips with the system's unzip command.
 */
public class ZipLinuxUtil {

    public static void unzip(String zipPath, String destDir) throws Exception {
        new File(destDir).mkdirs();
        Process process = new ProcessBuilder("unzip", "-o", "-q", zipPath, "-d", destDir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new Exception("unzip " + zipPath + " 失败：" + output);
        }
    }
}
