package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import weaver.monitor.rule.common.commondetect.util.SharedUtility;

/**
 * Files of the upgrade: listing, copying, moving and reading them.
 */
public class UpFileUtil {

    public static void createNewFile(File file) throws IOException {
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    /**
     * Gives the folder and all below it the mode (e.g. 775).
     */
    public static void addRChmod(String path, String mode) {
        try {
            new ProcessBuilder("chmod", "-R", mode, path).inheritIO().start().waitFor();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Deletes the file or folder; with force, a failure is an error.
     */
    public static void deleteFileWithForce(String path, boolean force) throws IOException {
        File file = new File(path);
        if (force) {
            FileUtils.forceDelete(file);
        } else {
            FileUtils.deleteQuietly(file);
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        FileUtils.copyFile(from, to);
    }

    public static void renameFile(String from, String to) throws IOException {
        Files.move(new File(from).toPath(), new File(to).toPath());
    }

    public static String formatLinuxPath(String path) {
        return SharedUtility.formatLinuxPath(path);
    }

    /**
     * The files right in the folder whose name ends with the match (".zip") or starts with it
     * ("jarList-").
     */
    public static List<String> getAllFilePath(String dir, String match) {
        File[] files = new File(dir).listFiles(f -> f.isFile() && (f.getName().endsWith(match) || f.getName().startsWith(match)));
        return files == null ? new ArrayList<>() : Arrays.stream(files).map(File::getAbsolutePath).sorted().collect(Collectors.toList());
    }

    /**
     * The names of the folders right in the folder.
     */
    public static List<String> getDirsNameUnderDirectory(String dir, boolean onlyDirs) {
        File[] files = new File(dir).listFiles(f -> !onlyDirs || f.isDirectory());
        return files == null ? new ArrayList<>() : Arrays.stream(files).map(File::getName).sorted().collect(Collectors.toList());
    }

    /**
     * The lines of a text file, without the blank ones when asked.
     */
    public static List<String> readTxtFileContent(String path, boolean skipBlank) throws IOException {
        return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8).stream().map(String::trim)
                .filter(line -> !skipBlank || !line.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Every file below the folder (or only those right in it).
     */
    public static List<String> getAllFilePathUnderDirectory(String dir, boolean recursive) {
        if (!new File(dir).isDirectory()) {
            return new ArrayList<>();
        }
        return FileUtils.listFiles(new File(dir), null, recursive).stream().map(File::getAbsolutePath).sorted().collect(Collectors.toList());
    }

    public static String readJsonFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
