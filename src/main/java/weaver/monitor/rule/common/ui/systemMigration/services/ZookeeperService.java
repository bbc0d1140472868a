package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * The Zookeeper data of a migration pack, and the reading of the pack's small files.
 */
public class ZookeeperService {

    /**
     * The file's text without the blanks around it, null when there is no such file.
     */
    public static String readFileToString(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Puts the packed Zookeeper data (&lt;pack&gt;/zookeeper.zip) into the folder of the new
     * Zookeeper; false when there is none of either.
     */
    public static boolean importZookeeperData(String migrationUuid) {
        boolean flag = MongodbService.importPackedData(migrationUuid, "zookeeper");
        SystemMigrationLogger.info("zookeeper数据导入结果:" + flag);
        return flag;
    }
}
