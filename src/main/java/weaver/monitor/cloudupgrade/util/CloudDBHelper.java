/*
 * Checks whether a table or a column exists, using a catalog query chosen by database type. The
 * type comes from CloudDBUtilsE10.getOrgindbtype for a target server, or is fixed for the
 * application's own database, which is queried through the Spring JdbcTemplate. Each check returns
 * true as soon as its query yields one row.
 */
package weaver.monitor.cloudupgrade.util;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.db.AppDbService;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.util.SpringContextUtil;

public class CloudDBHelper {
	/**
	 * Resolved from the Spring context once, at class load. Only judgeExsitTableInEm uses it.
	 */
	private static JdbcTemplate jdbcTemplate = (JdbcTemplate)SpringContextUtil.getBean(JdbcTemplate.class);
	
	private static Logger logger = Logger.getLogger(CloudDBHelper.class);

	/**
	 * 检测表是否存在
	 */
	public boolean judgeExsitTableInEc(String tableName,String serverId) {
		CloudDBUtilsE10 rs = new CloudDBUtilsE10();
		String dbtype = rs.getOrgindbtype(serverId).toLowerCase();
		String existsSql = "";
		Object[] params = new Object[0];
		try {
			// The server record is looked up before branching, so every database type needs one.
			// Failures here land in the catch and return false.
			UpServerInfo usi = new UpServerInfoManager().getServerInfosByID(serverId).get(0);
			String tableSchema = new UpMicroServerManager().getDbNameByServerName(usi.getServerName());
			logger.info("DBHelper.judgeExsitTableInEc解析出数据库类型："+dbtype);
			if (dbtype.equalsIgnoreCase("sqlserver")) {
				existsSql = "select 1 from syscolumns where id=object_id(?)";
				params = new Object[]{tableName};
			} else if (dbtype.equalsIgnoreCase("db2")) {
				// db2 不生成查询语句
			} else if (dbtype.equalsIgnoreCase("mysql")) {
				// The name is compared upper to upper, so "orders" matches ORDERS. This query
				// lists columns, so a table with any column yields rows.
				existsSql = "SELECT * FROM information_schema.COLUMNS WHERE  upper(TABLE_NAME) = ?"
						+ " and table_schema=? ";
				params = new Object[]{tableName.toUpperCase(), tableSchema};
				} else if (dbtype.equalsIgnoreCase("postgresql")) {
					// The lowercased name is cast to regclass. In PostgreSQL a missing table makes
					// the cast raise an error rather than return no rows, and that error leads to
					// false through the catch.
					existsSql = "select 1 from pg_attribute where attrelid = lower(?)::regclass::oid";
					params = new Object[]{tableName};
			} else {
			   // Any other type uses Oracle-style user_tables, which covers only the current
			   // user's tables; the name is uppercased.
			   existsSql = "select 1 from  user_tables  WHERE TABLE_NAME = UPPER(?)";
			   params = new Object[]{tableName};
			 }
			rs.executeSqlNew(serverId,existsSql, true, params);
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
        }
		return false;
	}
	
	/**
	 * This queries the application's own database through JdbcTemplate, not the serverId target.
	 * Because dbtype is fixed, the information_schema query is limited to the connection's current schema.
	 */
	public boolean judgeExsitTableInEm(String tableName) {
		try {
			String sql = "";
			String dbtype = "mysql";
	        // dbtype is fixed to "mysql", so only the information_schema branch sets sql.
	        if("oracle".equals(dbtype)){
	            sql="select 1 from user_tables where UPPER(table_name) = upper(?)";
	        }else if("db2".equals(dbtype)){
	            sql="select 1 from SYSIBM.SYSTABLES where UPPER(name) = UPPER(?)";
	        }else if("mysql".equals(dbtype)){
	            sql="select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER(?) and Table_Schema=SCHEMA() ";
	        }else if("sqlserver".equals(dbtype)){
	           sql="select 1 a from sysobjects where UPPER(name) = ? and objectproperty(id, 'IsUserTable') = 1";
	        }
	        logger.info("clouddbHelper:"+sql);
	        // A null tableName throws here, and the method returns false.
	        List<Map<String, Object>> m = jdbcTemplate.queryForList(sql, tableName.toUpperCase());
	        return m.size() > 0;
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Static, and unlike the table checks it has no try/catch, so lookup and query errors
	 * propagate to the caller. The result reflects only whether the query returned a row.
	 */
	public static  boolean isExistColumnInEc(String tablename,String column,String serverId){
		//数据库名称(mysql使用)
		String dbname = AppDbService.getInstance().getDbName();
		boolean existcol = true;
		String existssql = "";
		Object[] params = new Object[0];
		CloudDBUtilsE10 rs2 = new CloudDBUtilsE10();
		//获取该服务的数据库类型
		String dbtype = rs2.getOrgindbtype(serverId);
		// The dbname read from AppDbService is replaced in the MySQL branch by the server's schema
		// and is unused in the other branches.
		if(dbtype.equalsIgnoreCase("sqlserver")){ 
			//sqlserver数据库单独处理
			existssql = "select 1 from syscolumns  where id=object_id(?) and name=?";
			params = new Object[]{tablename, column};
		}else if(dbtype.equalsIgnoreCase("db2")){
			// db2 不生成查询语句
		}else if(dbtype.equalsIgnoreCase("mysql")){
			//mysql数据库单独处理
			existssql = "SELECT * FROM information_schema.COLUMNS "
					+ "WHERE upper(TABLE_SCHEMA)=upper(?)  AND TABLE_NAME = ? "
					+ "AND COLUMN_NAME = ?";
			UpServerInfo usi = new UpServerInfoManager().getServerInfosByID(serverId).get(0);
			dbname = new UpMicroServerManager().getDbNameByServerName(usi.getServerName());
			params = new Object[]{dbname, tablename, column};
		}else if (dbtype.equalsIgnoreCase("postgresql")){
			// PostgreSQL lowercases both the table and the column name, and a missing table raises
			// an error from the regclass cast.
			existssql = "select 1 from pg_attribute where attrelid = lower(?)::regclass::oid" +
					" " +
					" and attname = lower(?)";
			params = new Object[]{tablename, column};
		}else{ 
			// The fallback uppercases both names, so "orders"/"id" matches ORDERS.ID.
			existssql = "select 1 from  USER_TAB_COLUMNS WHERE TABLE_NAME = UPPER(?) AND COLUMN_NAME = UPPER(?)";
			params = new Object[]{tablename, column};
		} 
		rs2.executeSqlNew(serverId,existssql, true, params);
		if (rs2.next()) { 
			existcol = true;
		} else {
			existcol = false;
		}
		return existcol;
	}
}
