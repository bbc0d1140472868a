/*
 * Thin wrappers over zt-zip's ZipUtil for checking, unpacking and packing archives, plus two
 * packDirs variants that use zip4j to put several roots into one archive with DEFLATE at normal
 * level. The wrappers add no logic of their own. main packs one log file into a zip beside it,
 * named by dropping the file's last four characters.
 */
package weaver.monitor.robot.backup.utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.zeroturnaround.zip.ZipUtil;

public class ZipUtils {

    public static boolean containsEntry(File zip,String name) {
        return ZipUtil.containsEntry(zip, name);
    }
    public static void unpack(File zip, File outputDir) {
        ZipUtil.unpack(zip, outputDir);
    }
    public static void unpack(InputStream is,File outputDir){
        ZipUtil.unpack(is, outputDir);
    }

    public static void packDir(File rootDir, File zip){
        ZipUtil.pack(rootDir, zip);
    }

    public static void packDirs(File[] rootDirs, File zip) throws ZipException {
        // zip4j writes entries into the archive at this path as each folder or file is added.
        ZipFile zipFile = new ZipFile(zip);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);
        for (File rootDir:
                rootDirs) {
            // Each folder is stored under its own name at the archive root, so two roots with the
            // same folder name overlap inside the archive.
            zipFile.addFolder(rootDir, parameters);
        }
    }

    /**
     * Like the File[] overload, but takes paths as strings, of folders or of plain files.
     */
    public static void packDirs(Collection<String> rootDirs, File zip) throws ZipException {
        ZipFile zipFile = new ZipFile(zip);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);
        List<File> files = new ArrayList<>();
        for (String rootDir:
                rootDirs) {
            File entry = new File(rootDir);
            // Anything that is not a directory, including a path that does not exist, is collected
            // as a plain file.
            if (entry.isDirectory()) {
                zipFile.addFolder(entry, parameters);
            } else {
                files.add(entry);
            }
        }
        // Plain files keep their whole path below the file system root, so files of the same name
        // in different folders don't collide.
        if (!files.isEmpty()) {
            // This runs after all addFolder calls, so folders keep name-only entries; the root
            // comes from the first file, e.g. "/var/log/app/a.log" gives "/" and the entry
            // "var/log/app/a.log".
            parameters.setDefaultFolderPath(files.get(0).getAbsoluteFile().toPath().getRoot().toString());
            zipFile.addFiles(files, parameters);
        }
    }

    /**
     * The archive holds a single entry named after the file.
     */
    public static void packEntry(File fileToPack, File destZipFile) {
        ZipUtil.packEntry(fileToPack, destZipFile);
    }

    public static void packEntries(File[] filesToPack, File destZipFile) {
        ZipUtil.packEntries(filesToPack, destZipFile);
    }

    /**
     * The source zip is copied to destZip with file added under path.
     */
    public static void addEntry(File zip, String path, File file, File destZip) {
        ZipUtil.addEntry(zip, path, file, destZip);
    }

    public static void closeQuietly(java.util.zip.ZipFile zf) {
        ZipUtil.closeQuietly(zf);
    }
    public static void main(String[] args) throws ZipException {
        File log = new File("C:\\Users\\Administrator\\Desktop\\downlog2017-02-01\\sqlcount_2017-02-01.log");
        // Dropping four characters assumes a ".log"-style extension: "a.log" becomes "a.zip".
        ZipUtils.packEntry(log,new File(log.getParentFile(),log.getName().substring(0,log.getName().length()-4)+".zip"));
        System.out.println(11);
    }
}
