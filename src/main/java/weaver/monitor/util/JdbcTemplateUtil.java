package weaver.monitor.util;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;

/**
 * Answers about the monitor's own database.
 */
public class JdbcTemplateUtil {

    public static class DataBaseName {

        public static boolean isH2() {
            return PlatformDBHelper.getDbType() == PlatformDBType.H2;
        }

        public static boolean isMysql() {
            return PlatformDBHelper.getDbType() == PlatformDBType.MYSQL;
        }
    }
}
