package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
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
}
