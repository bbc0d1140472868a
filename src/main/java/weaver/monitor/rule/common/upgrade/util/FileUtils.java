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

    /**
     * Writes the text to the file (made with its folders), replacing what it held.
     */
    public void write(File file, String content, String charset) throws IOException {
        write(file, content, charset, false);
    }

    /**
     * Writes the text to the file (made with its folders), after what it holds when appending.
     */
    public static void write(File file, String content, String charset, boolean append) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(file, content, charset, append);
    }
}
