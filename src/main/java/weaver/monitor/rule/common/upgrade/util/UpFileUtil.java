package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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

    /**
     * The version folders of a server in its install folder: for e10-front the one in each of its
     * project folders (those whose names hold no dot or META-INF and don't end in bak), else its
     * own.
     */
    public static List<File> versionDirs(String serverName, File installPath) {
        if (!"e10-front".equals(serverName)) {
            return Collections.singletonList(new File(installPath, "version"));
        }
        File[] projects = installPath.listFiles(f -> f.isDirectory() && !f.getName().contains(".") && !f.getName().contains("META-INF")
                && !f.getName().toLowerCase().endsWith("bak"));
        return Arrays.stream(projects == null ? new File[0] : projects).map(project -> new File(project, "version")).collect(Collectors.toList());
    }

    /**
     * Writes the files of a package's service folder over the folder it upgrades, all but its sql
     * and change-info folders, and deletes the files that deletes names (below webapps/ROOT); a
     * file overwritten or deleted is first kept at the same place below backup (the first copy
     * stays when it runs again). Answers the files (below target) added, overwritten and deleted:
     * insertFileList, updateFileList, deleteFileList.
     */
    public static JSONObject overwrite(File source, File target, File backup, List<String> deletes) throws IOException {
        JSONArray inserted = new JSONArray();
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (File file : FileUtils.listFiles(source, null, true)) {
            String name = source.toPath().relativize(file.toPath()).toString();
            if (name.startsWith("sql" + File.separator) || name.startsWith("change-info" + File.separator)) {
                continue;
            }
            File old = new File(target, name);
            if (old.exists()) {
                if (!new File(backup, name).exists()) {
                    FileUtils.copyFile(old, new File(backup, name));
                }
                updated.add(name);
            } else {
                inserted.add(name);
            }
            FileUtils.copyFile(file, old);
        }
        for (String delete : deletes == null ? new ArrayList<String>() : deletes) {
            String name = "webapps/ROOT/" + delete.replaceFirst("^/+", "");
            if (new File(target, name).isFile()) {
                FileUtils.moveFile(new File(target, name), new File(backup, name));
                deleted.add(name);
            }
        }
        JSONObject changes = new JSONObject(true);
        changes.put("insertFileList", inserted);
        changes.put("updateFileList", updated);
        changes.put("deleteFileList", deleted);
        return changes;
    }
}
