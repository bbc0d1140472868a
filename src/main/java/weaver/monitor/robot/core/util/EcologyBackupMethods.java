package weaver.monitor.robot.core.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import weaver.monitor.rule.backup.EcologyBackupRule;

/**
 * The service backup's work on files, done on this machine by the same methods of
 * EcologyBackupRule that do it on the monitor's machine.
 */
public class EcologyBackupMethods {

    private static final EcologyBackupRule RULE = new EcologyBackupRule();

    /**
     * Zips a service folder into the archive, leaving out the folders that the rule leaves out.
     */
    public static void compressFolder(String sourcePath, String targetPath) throws IOException {
        try {
            Field excludeFolders = EcologyBackupRule.class.getDeclaredField("excludeFolders");
            excludeFolders.setAccessible(true);
            invoke("compressFolder", new Class<?>[]{String.class, String.class, List.class},
                    sourcePath, targetPath, excludeFolders.get(RULE));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the oldest batches of archives in the backup folder until the next backup fits.
     */
    public static void cleanupBackupSpace(String bakupPath, long maxOccupiedSpaceKb, long totalNeedBackupSpace) {
        invokeUnchecked("cleanupBackupSpaceLocal", new Class<?>[]{String.class, long.class, long.class},
                bakupPath, maxOccupiedSpaceKb, totalNeedBackupSpace);
    }

    /**
     * Moves the archives of each service folder in the temp folder into that service's folder
     * under the final path, then deletes the temp folder.
     */
    public static void moveFilesToFinalLocation(String tempFolderPath, String finalPath) {
        invokeUnchecked("moveFilesLocally", new Class<?>[]{String.class, String.class}, tempFolderPath, finalPath);
    }

    private static void invokeUnchecked(String name, Class<?>[] types, Object... args) {
        try {
            invoke(name, types, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void invoke(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        Method method = EcologyBackupRule.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(RULE, args);
    }
}
