/*
 * Stores and reads records of SQL script runs in UP_SQLEXECUTELOG, where a deleted flag marks
 * removed rows and every read method filters on deleted=0. Reads either match task, server and
 * script name exactly or page through a LIKE search on the script name, and both map rows through
 * one shared row mapper. Writes go through save2Em, which updates an existing row or inserts a new
 * one, or through insertBatch; both first shorten long message, exec_detail and upgnames values
 * the same way. The static sqlmap carries per-database DDL, with statements only for mysql and h2.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.SqlExecuteLog;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class SqlExecuteLogMapper extends UpBaseMapper {

    /**
     * Looked up from SpringContextUtil when each instance is constructed rather than injected,
     * although the class is also a Spring component.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = LogManager.getLogger(SqlExecuteLogMapper.class);

    public static String tableName = "UP_SQLEXECUTELOG";

    public List<SqlExecuteLog> getListInEm(String taskId,
                                           String serverId,
                                           String sqlfileName) {
        // Passing null for the server name drops that filter, so only task id, server id and
        // script name narrow the result.
        return queryInEm(taskId, serverId, null, sqlfileName);
    }

    public List<SqlExecuteLog> queryInEm(String taskId,
                                         String serverId,
                                         String serverName,
                                         String sqlfilename) {

        // deleted=0 is always present, so each optional filter can start with and; with every
        // argument blank the query returns all non-deleted rows.
        String sqlwhere = " where deleted=0 ";
        List<Object> argsArrayList = new ArrayList<>();
        // Each filter appends its placeholder and its argument together, keeping the argument
        // array in the same order as the question marks.
        if (!Util.isBlank(taskId)) {
            sqlwhere += "and task_id=? ";
            argsArrayList.add(taskId);
        }
        if (!Util.isBlank(serverId)) {
            sqlwhere += "and server_id=? ";
            argsArrayList.add(serverId);
        }
        if (!Util.isBlank(serverName)) {
            sqlwhere += "and server_name=? ";
            argsArrayList.add(serverName);
        }
        if (!Util.isBlank(sqlfilename)) {
            sqlwhere += "and sqlfilename=? ";
            argsArrayList.add(sqlfilename);
        }

        String sql = "select * from " + tableName + sqlwhere;
        List<SqlExecuteLog> doList = jdbcTemplate.query(sql, argsArrayList.toArray(), upSqlExecuteLogBeanRemoteRowMapper);
        return doList;
    }

    public PageInfo<SqlExecuteLog> querySqlRecord(String sqlfilename, int page, int size) {
        String sql = "select * from " + tableName + " where deleted=0 ";
        List<Object> argsArrayList = new ArrayList<>();
        if(!Util.isBlank(sqlfilename)){
            // The name is wrapped in % on both sides, so for example abc matches any script file
            // name containing abc.
            sql += "and sqlfilename like ? ";
            argsArrayList.add("%" + sqlfilename + "%");
        }
        // Newest runs come first; splitting into pages by page and size is handed to queryForPage
        // from the base mapper.
        sql+="order by exectime desc";
        return queryForPage(sql,argsArrayList.toArray(),page,size,upSqlExecuteLogBeanRemoteRowMapper);
    }

    /**
     * Reads each column by name into a SqlExecuteLog; err_count and skip_count use getInt, so a
     * SQL NULL there becomes 0.
     */
    private RowMapper<SqlExecuteLog> upSqlExecuteLogBeanRemoteRowMapper = (rs, i) -> {
        try {
            SqlExecuteLog d = new SqlExecuteLog();
            d.setId(rs.getString("id"));
            d.setTaskId(rs.getString("task_id"));
            d.setServerId(rs.getString("server_id"));
            d.setServerName(rs.getString("server_name"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setSqlFilePath(rs.getString("sqlfilepath"));
            d.setIp(rs.getString("ip"));
            d.setDbName(rs.getString("db_name"));
            d.setDataId(rs.getString("data_id"));
            d.setUpgNames(rs.getString("upgnames"));
            d.setExectime(rs.getString("exectime"));
            d.setErrCount(rs.getInt("err_count"));
            d.setSkipCount(rs.getInt("skip_count"));
            d.setMessage(rs.getString("message"));
            d.setDbUrl(rs.getString("db_url"));
            d.setExecDetail(rs.getString("exec_detail"));
            return d;
        } catch (Exception e) {
            // A row that fails to map is logged and becomes a null element in the returned list
            // rather than failing the whole query.
            logger.error("SqlExecuteLogMapper row mapper error", e);
            return null;
        }
    };

    /**
     * Keyed by database type name; each value lists DDL statements for this table in that dialect.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    static {
        // The mysql list holds the CREATE TABLE followed by ALTER statements that add the data_id
        // and db_url columns and the two indexes.
        sqlmap.put("mysql", Arrays.asList("CREATE TABLE " + tableName + "(" +
                "id  decimal(20,0) primary key  comment 'ID', " +
                "sqlfilename varchar(300) not null comment '脚本文件名', " +
                "server_name  VARCHAR(128) comment '服务名', " +
                "db_name varchar(100) not null  comment 'dbname', " +
                "data_id varchar(100) , " +
                "ip VARCHAR(64) comment 'ip', " +
                "message varchar(550) comment '备注信息', " +
                "task_id varchar(64)  comment '任务id', " +
                "server_id varchar(64)  comment '服务id', " +
                "sqlfilepath varchar(350) not null comment '脚本路径', " +
                "upgnames VARCHAR(550) comment '补丁包名', " +
                "err_count int default 0 comment '错误次数', " +
                "skip_count int default 0 comment '跳过次数', " +
                "exec_detail varchar(2500) comment '执行信息', " +
                "db_url varchar(500) comment '数据库连接url', " +
                "exectime datetime default CURRENT_TIMESTAMP comment '执行时间戳', " +
                "deleted int default 0 comment '删除标记', " +
                "index index_sqlfilename (sqlfilename), " +
                "index index_db_name (db_name)" +
                ")"
                , " alter table " + tableName + " add data_id varchar(100) "
                , " alter table " + tableName + " add db_url varchar(500) "
                , " alter table " + tableName + " add INDEX " + tableName + "_index_sqlfilename (sqlfilename)"
                , " alter table " + tableName + " add INDEX " + tableName + "_index_db_name (db_name)"
        ));
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));
        // The remaining dialects get empty lists, so no DDL for this table is listed for them.
        sqlmap.put("sqlserver", new ArrayList<String>());
        sqlmap.put("oracle", new ArrayList<String>());
        sqlmap.put("dm", new ArrayList<String>());
        sqlmap.put("st", new ArrayList<String>());
        sqlmap.put("pg", new ArrayList<String>());
    }

    /**
     * Returns true when the update or insert changed at least one row; any failure is rethrown as
     * a plain Exception whose text carries the original exception's toString, not as its cause.
     */
    public boolean save2Em(SqlExecuteLog d) throws Exception {
        try {
            String message = Util.null2String(d.getMessage());
            String execDetail = Util.null2String(d.getExecDetail());
            String upgnames = Util.null2String(d.getUpgNames());
            // Values over 500 characters keep the first and last 250 with a marker: an
            // 800-character message becomes 250 + 6 dots + 250 + "--length(800)", 519 characters,
            // within the varchar(550) column.
            if (message.length() > 500) {
                message = message.substring(0, 250) + "......" + message.substring(message.length() - 250) + "--length(" + message.length() + ")";
            }
            // Same shortening with 1200 characters at each end: a 3000-character detail becomes
            // 1200 + 6 + 1200 + 14 = 2420 characters, under 2500.
            if (execDetail.length() > 2500) {
                execDetail = execDetail.substring(0, 1200) + "......" + execDetail.substring(execDetail.length() - 1200) + "--length(" + execDetail.length() + ")";
            }
            if (upgnames.length() > 500) {
                upgnames = upgnames.substring(0, 250) + "......" + upgnames.substring(upgnames.length() - 250) + "--length(" + upgnames.length() + ")";
            }

            boolean success;
            // The blank check runs first, so no count query is issued without an id; the existence
            // check ignores the deleted flag. An existing row gets only its two counters, message
            // and exec_detail replaced, so upgnames and the other columns keep their stored
            // values.
            if (!Util.isBlank(d.getId()) &&  jdbcTemplate.queryForObject("select count(1) from " + tableName + " where  id=?", new Object[]{d.getId()}, Integer.class) > 0) {
                //update
                success = jdbcTemplate.update("update " + tableName + " set err_count=?,skip_count=?,message=?,exec_detail=? where id=?", new Object[]{
                        d.getErrCount(),
                        d.getSkipCount(),
                        message,
                        execDetail,
                        d.getId()
                }) > 0;
            } else {
                //insert
                String sql = "insert into " + tableName + "(id,sqlfilename,server_name,db_name,data_id,ip," +
                        "message,task_id,server_id,sqlfilepath,upgnames," +
                        "err_count,skip_count,exec_detail,db_url,exectime,deleted) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

                // The insert path always takes a fresh id from generateId, so an id on d that
                // matched no row is not stored, and the new row starts with deleted 0.
                success = jdbcTemplate.update(sql, new Object[]{
                                generateId(),
                                d.getSqlFileName(),
                                d.getServerName(),
                                d.getDbName(),
                                d.getDataId(),
                                d.getIp(),
                                message,
                                d.getTaskId(),
                                d.getServerId(),
                                d.getSqlFilePath(),
                                upgnames,
                                d.getErrCount(),
                                d.getSkipCount(),
                                execDetail,
                                d.getDbUrl(),
                                d.getExectime(),
                                0
                        }
                ) > 0;
            }
            return success;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Builds one argument array per entry with the same shortening as save2Em and sends them in a
     * single batchUpdate; each row gets a fresh id and deleted 0.
     */
    public void insertBatch(List<SqlExecuteLog> sqlExecuteLogs) {
        String sql = "insert into " + tableName + "(id,sqlfilename,server_name,db_name,data_id,ip," +
                "message,task_id,server_id,sqlfilepath,upgnames," +
                "err_count,skip_count,exec_detail,db_url,exectime,deleted) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
        List<Object[]> batchArgs = new ArrayList<>();
        for (SqlExecuteLog sqlExecuteLog : sqlExecuteLogs) {
            String message = Util.null2String(sqlExecuteLog.getMessage());
            String execDetail = Util.null2String(sqlExecuteLog.getExecDetail());
            String upgnames = Util.null2String(sqlExecuteLog.getUpgNames());
            if (message.length() > 500) {
                message = message.substring(0, 250) + "......" + message.substring(message.length() - 250) + "--length(" + message.length() + ")";
            }
            if (execDetail.length() > 2500) {
                execDetail = execDetail.substring(0, 1200) + "......" + execDetail.substring(execDetail.length() - 1200) + "--length(" + execDetail.length() + ")";
            }
            if (upgnames.length() > 500) {
                upgnames = upgnames.substring(0, 250) + "......" + upgnames.substring(upgnames.length() - 250) + "--length(" + upgnames.length() + ")";
            }
            // Values are positional and must stay in the column order of the insert statement
            // above.
            batchArgs.add(new Object[]{
                    generateId(),
                    sqlExecuteLog.getSqlFileName(),
                    sqlExecuteLog.getServerName(),
                    sqlExecuteLog.getDbName(),
                    sqlExecuteLog.getDataId(),
                    sqlExecuteLog.getIp(),
                    message,
                    sqlExecuteLog.getTaskId(),
                    sqlExecuteLog.getServerId(),
                    sqlExecuteLog.getSqlFilePath(),
                    upgnames,
                    sqlExecuteLog.getErrCount(),
                    sqlExecuteLog.getSkipCount(),
                    execDetail,
                    sqlExecuteLog.getDbUrl(),
                    sqlExecuteLog.getExectime(),
                    0
            });
        }
        // Unlike save2Em, every entry becomes a new row, even one whose id already exists in the
        // table.
        jdbcTemplate.batchUpdate(sql, batchArgs);
    }
}
