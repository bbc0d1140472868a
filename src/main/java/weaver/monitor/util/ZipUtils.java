package weaver.monitor.util;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

public class ZipUtils {

    /**
     * Packs one file into a new zip, as its only entry.
     */
    public static void packEntry(File fileToPack, File destZipFile) {
        ZipUtil.packEntry(fileToPack, destZipFile);
    }

    /**
     * Unpacks the zip into the folder.
     */
    public static void unpack(File zip, File destDir) {
        ZipUtil.unpack(zip, destDir);
    }
}
