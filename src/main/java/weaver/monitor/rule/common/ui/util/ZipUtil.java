package weaver.monitor.rule.common.ui.util;

public class ZipUtil {

    /**
     * Unpacks the zip into the folder, making it.
     */
    public static void unzip(String zipFile, String destDir) {
        cn.hutool.core.util.ZipUtil.unzip(zipFile, destDir);
    }
}
