package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * Writes the lines, then the summary lines after them, into a new file at the path, making its
     * folders.
     */
    public static void writeListToFile(List<String> lines, List<String> total, String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        List<String> all = new ArrayList<>(lines);
        all.addAll(total);
        Files.write(file.toPath(), all, StandardCharsets.UTF_8);
    }

    /**
     * The path with forward slashes, each run of them made one.
     */
    public static String formatPath(String path) {
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * Copies the file over the destination through file channels; false when it can't be copied.
     */
    public static boolean copyFileUsingFileChannels(String source, String dest) {
        try (FileChannel in = new FileInputStream(source).getChannel(); FileChannel out = new FileOutputStream(dest).getChannel()) {
            long size = in.size();
            long done = 0;
            while (done < size) {
                done += in.transferTo(done, size - done, out);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
