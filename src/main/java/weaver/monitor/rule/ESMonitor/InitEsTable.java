/*
 * Creates the five tables that hold the Elasticsearch metrics when they are missing. The DDL
 * depends on the database type. On Oracle the ID columns are plain INTEGER keys, and
 * auto-increment is added afterwards through PlatformDBHelper for the four tables that have an ID.
 * Other databases declare AUTO_INCREMENT inline. Each table is checked in the database's catalog
 * view first, and a failure on one table is printed and skipped, so the method can run again
 * without harm to tables that already exist.
 */
package weaver.monitor.rule.ESMonitor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * @description: 初始化es规则表
 */
public class InitEsTable {
    private static Logger logger = Logger.getLogger(InitEsTable.class);

    /**
     * Static, and it needs a JdbcTemplate bean in the Spring context when called.
     */
    public static void initESTables() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        // LinkedHashMap keeps insertion order, so tables are checked and created in the order they
        // are put.
        Map<String, String> initSqls = new LinkedHashMap<String, String>();
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            initSqls.put("ES_THEINDEX_PERFORMANCE", " CREATE TABLE ES_THEINDEX_PERFORMANCE( "
                    + " ID INTEGER  PRIMARY KEY NOT null, IP varchar(64),NODE_ID varchar(128), REFRESH_TOTAL varchar(32), REFRESH_TOTAL_INTIME varchar(32),MERGE_TOTAL varchar(32),  MERGE_TOTAL_INTIME varchar(32), CREATETIME varchar(128) )");
            initSqls.put("ES_SEARCH_PERFORMANCE", " CREATE TABLE ES_SEARCH_PERFORMANCE("
                    + " ID INTEGER  PRIMARY KEY NOT null,  IP varchar(64), NODE_ID varchar(128), SEARCH_GET_TOTAL varchar(32),"
                    + " SEARCH_GET_TOTAL_INTIME varchar(32), SEARCH_QUERY_TOTAL varchar(32),SEARCH_QUERY_TOTAL_INTIME varchar(32),"
                    + "SEARCH_QUERY_TOTAL_CURRENT varchar(32), SEARCH_DOCS_COUNT  varchar(32),  FS_TOTAL_BYTES varchar(32),FS_FREE_BYTES varchar(32),SEGMENT_COUNT varchar(32),CREATETIME varchar(128) )");
            initSqls.put("ES_JVM_PERFORMANCE", "CREATE TABLE ES_JVM_PERFORMANCE( ID INTEGER  PRIMARY KEY NOT null,   IP varchar(64),"
                    + " GC_YONG_COUNT varchar(128),GC_YONG_COUNT_INTIME varchar(32),GC_OLD_COUNT varchar(32), GC_OLD_COUNT_INTIME varchar(32),HEAD_USER_PERCENT varchar(32),CREATETIME varchar(128) ) ");
            initSqls.put("ES_THREADPOOL_PERFORMANCE", " CREATE TABLE ES_THREADPOOL_PERFORMANCE( ID INTEGER  PRIMARY KEY NOT null,  IP varchar(64), "
                    + "THREAD_TYPE varchar(128),THREAD_COUNT varchar(32), THREAD_QUEUE varchar(32),THREAD_ACTIVE varchar(32),THREAD_REJECTED varchar(32),"
                    + " THREAD_LARGEST varchar(32),THREAD_COMPLETED varchar(32),CREATETIME varchar(128) )");

            initSqls.put("ES_NODE_MSG", " CREATE TABLE ES_NODE_MSG("
                    + " IP varchar(64), NODE_ID varchar(128), CLUSTER_NAME varchar(128), STATUS varchar(32),"
                    + "ACTIVE_SHARDS varchar(32), ACTIVE_PRIMARY_SHARDS varchar(32),UNASSIGNED_SHARDS varchar(32),CREATETIME varchar(128) )");
            for (String tablename : initSqls.keySet()) {
                try {
                    // user_tables lists tables owned by the current Oracle user. The name is
                    // compared exactly, so the uppercase keys match the uppercase names Oracle
                    // stores for unquoted identifiers.
                    List<Map<String, Object>> m = jdbcTemplate.queryForList("select * from user_tables where table_name='" + tablename + "'");
                    // A table is created only if the check returns no row; an existing table is
                    // left as is, even if its columns differ from this DDL.
                    if (m.size() <= 0) {
                        jdbcTemplate.execute(initSqls.get(tablename));
                    }
                } catch (Exception e) {
                    // The error is printed, and the loop goes on with the next table.
                    e.printStackTrace();
                }
            }
            // Runs for the four tables with an ID after the loop, whether they were just created
            // or already existed; ES_NODE_MSG has no ID column and is left out.
            PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("ES_THEINDEX_PERFORMANCE", "ID", jdbcTemplate);
            PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("ES_SEARCH_PERFORMANCE", "ID", jdbcTemplate);
            PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("ES_JVM_PERFORMANCE", "ID", jdbcTemplate);
            PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("ES_THREADPOOL_PERFORMANCE", "ID", jdbcTemplate);
        } else {
            // Same columns as the Oracle branch, with AUTO_INCREMENT declared on ID, so no later
            // step is needed.
            initSqls.put("ES_THEINDEX_PERFORMANCE", " CREATE TABLE ES_THEINDEX_PERFORMANCE( "
                    + " ID INTEGER AUTO_INCREMENT PRIMARY KEY NOT null, IP varchar(64),NODE_ID varchar(128), REFRESH_TOTAL varchar(32), REFRESH_TOTAL_INTIME varchar(32),MERGE_TOTAL varchar(32),  MERGE_TOTAL_INTIME varchar(32), CREATETIME varchar(128) )");
            initSqls.put("ES_SEARCH_PERFORMANCE", " CREATE TABLE ES_SEARCH_PERFORMANCE("
                    + " ID INTEGER AUTO_INCREMENT PRIMARY KEY NOT null,  IP varchar(64), NODE_ID varchar(128), SEARCH_GET_TOTAL varchar(32),"
                    + " SEARCH_GET_TOTAL_INTIME varchar(32), SEARCH_QUERY_TOTAL varchar(32),SEARCH_QUERY_TOTAL_INTIME varchar(32),"
                    + "SEARCH_QUERY_TOTAL_CURRENT varchar(32), SEARCH_DOCS_COUNT  varchar(32),  FS_TOTAL_BYTES varchar(32),FS_FREE_BYTES varchar(32),SEGMENT_COUNT varchar(32),CREATETIME varchar(128) )");
            initSqls.put("ES_JVM_PERFORMANCE", "CREATE TABLE ES_JVM_PERFORMANCE( ID INTEGER AUTO_INCREMENT PRIMARY KEY NOT null,   IP varchar(64),"
                    + " GC_YONG_COUNT varchar(128),GC_YONG_COUNT_INTIME varchar(32),GC_OLD_COUNT varchar(32), GC_OLD_COUNT_INTIME varchar(32),HEAD_USER_PERCENT varchar(32),CREATETIME varchar(128) ) ");
            initSqls.put("ES_THREADPOOL_PERFORMANCE", " CREATE TABLE ES_THREADPOOL_PERFORMANCE( ID INTEGER AUTO_INCREMENT PRIMARY KEY NOT null,  IP varchar(64), "
                    + "THREAD_TYPE varchar(128),THREAD_COUNT varchar(32), THREAD_QUEUE varchar(32),THREAD_ACTIVE varchar(32),THREAD_REJECTED varchar(32),"
                    + " THREAD_LARGEST varchar(32),THREAD_COMPLETED varchar(32),CREATETIME varchar(128) )");

            initSqls.put("ES_NODE_MSG", " CREATE TABLE ES_NODE_MSG("
                    + " IP varchar(64), NODE_ID varchar(128), CLUSTER_NAME varchar(128), STATUS varchar(32),"
                    + "ACTIVE_SHARDS varchar(32), ACTIVE_PRIMARY_SHARDS varchar(32),UNASSIGNED_SHARDS varchar(32),CREATETIME varchar(128) )");
            for (String tablename : initSqls.keySet()) {
                try {
                    // UPPER on both sides makes the name match case-insensitive. There is no
                    // schema filter, so a table with the same name in any visible schema counts as
                    // existing.
                    List<Map<String, Object>> m = jdbcTemplate.queryForList("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME)='" + tablename.toUpperCase() + "'");
                    if (m.size() <= 0) {
                        jdbcTemplate.execute(initSqls.get(tablename));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


}
