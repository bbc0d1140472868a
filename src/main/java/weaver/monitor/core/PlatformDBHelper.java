package weaver.monitor.core;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;

/**
 * Dialect answers for the monitor's database, which is H2 in MySQL mode.
 */
public class PlatformDBHelper {

    public static PlatformDBType getDbType() {
        return PlatformDBType.H2;
    }

    /**
     * Gives an Oracle table generated ids on its id column through a sequence and a trigger.
     */
    public static void dbAdaptationActuatorFor_auto_increment(String table, String idColumn, JdbcTemplate jdbcTemplate) {
        String sequence = table + "_SEQ";
        try {
            jdbcTemplate.execute("CREATE SEQUENCE " + sequence + " START WITH 1 INCREMENT BY 1");
        } catch (Exception e) {
            // the sequence stands from an earlier start
        }
        jdbcTemplate.execute("CREATE OR REPLACE TRIGGER " + table + "_TRG BEFORE INSERT ON " + table
                + " FOR EACH ROW BEGIN SELECT " + sequence + ".NEXTVAL INTO :NEW." + idColumn + " FROM DUAL; END;");
    }
}
