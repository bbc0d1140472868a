package weaver.monitor.rule.common.ui.systemMigration.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.util.SpringContextUtil;

/**
 * The services of the migration pack (table migration_server_message; a row counts until the
 * migration is done and it is marked deleted).
 */
public class MigrationServerMpper {

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * The task of the pack, null when there is none.
     */
    public String getTaskId() {
        return first("taskId");
    }

    /**
     * The uuid (folder under the migration folder) of the pack, null when there is none.
     */
    public String getMigrationUuid() {
        return first("migrationUuid");
    }

    private String first(String column) {
        List<String> values = jdbcTemplate().queryForList("select " + column + " from migration_server_message where deleted = 0 and "
                + column + " is not null order by id", String.class);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Marks every row of the pack done.
     */
    public void logicDelete() {
        jdbcTemplate().update("update migration_server_message set deleted = 1 where deleted = 0");
    }

    /**
     * Where the packed service of the file goes.
     */
    public void updateMigrationMessge(String installPath, String ip, String machinId, String port, String isMaster, String sourceFileName) {
        jdbcTemplate().update("update migration_server_message set installPath = ?, ip = ?, machineId = ?, port = ?, isMaster = ? "
                + "where sourceFileName = ? and deleted = 0", installPath, ip, machinId, port, isMaster, sourceFileName);
    }

    public List<MigrationServerMessage> getEntityList() {
        return jdbcTemplate().query("select serverName, lastIp, ip from migration_server_message where deleted = 0",
                new BeanPropertyRowMapper<>(MigrationServerMessage.class));
    }

    /**
     * Gives each service installed in the new environment the db_id its packed service had.
     */
    public static void updateMigrationServerMachineDbId() {
        jdbcTemplate().update("update server_machine set db_id = (select max(m.dbId) from migration_server_message m "
                + "where m.serverName = server_machine.server_name and m.deleted = 0) where deleted = 0 and exists (select 1 from "
                + "migration_server_message m where m.serverName = server_machine.server_name and m.deleted = 0 and m.dbId is not null)");
    }

    /**
     * Points the database connections of the old database host at the new one.
     */
    public static void updateConnectionDb(String targetDbIp, String sourceDbIp) {
        jdbcTemplate().update("update connection_db set ip = ? where ip = ?", targetDbIp, sourceDbIp);
    }
}
