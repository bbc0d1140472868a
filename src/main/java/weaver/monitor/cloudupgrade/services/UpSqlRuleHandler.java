/*
 * Checks upgrade SQL scripts against configurable rules and records a ScriptMatch for each script
 * a rule flags. Rule values come from a properties file at CloudConstant.upSqlRuleConfigPath; init
 * creates the file if needed and writes the default back when a key is missing. The two inner rule
 * classes read their setting once, in their constructors, and then check each Script's target
 * table. Both are non-static inner classes, so they need an outer instance, and they share its
 * match repository and database helper.
 */
package weaver.monitor.cloudupgrade.services;

import java.io.File;
import java.util.regex.Pattern;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.ScriptMatchRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileMatchRepositoryImpl;
import weaver.monitor.upgrade.domain.Script;
import weaver.monitor.upgrade.domain.ScriptMatch;
import weaver.monitor.upgrade.domain.repository.ScriptMatchRepository;
import weaver.monitor.upgrade.domain.repository.SqlFileMatchRepository;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * 升级脚本规则校验，规则值从配置文件读取，缺失时写入默认值。
 */
public class UpSqlRuleHandler {
	
	/**
	 * Both rule classes write their matches through insertOrUpdateInEm on this shared repository.
	 */
	private ScriptMatchRepository upSqlScriptRuleMatchRepository = new ScriptMatchRepositoryImpl();
	private SqlFileMatchRepository sqlFileMatchRepository = new SqlFileMatchRepositoryImpl();
	private UpDBHelper upDbHelper = new UpDBHelper();
	/**
	 * Allowed characters in a table name: letters, digits, _, $, # and dot. For example
	 * "dbo.orders" passes and "orders o" fails.
	 */
	private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N}_$#.]+");

	/**
	 * Returns false for null and for the empty string, because the pattern needs at least one
	 * character. TableDataCount skips any name that fails this check.
	 */
	private boolean isTableName(String name){
		return name != null && TABLE_NAME_PATTERN.matcher(name).matches();
	}

	/**
	 * Case-insensitive match of name against each name in the configured list.
	 */
	private boolean containsTableName(String names, String name){
		// Any run of characters outside the table-name set counts as a separator, so "a, b;c"
		// yields a, b and c.
		for(String n : names.split("[^\\p{L}\\p{N}_$#.]+")){
			if(n.equalsIgnoreCase(name)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the configured value for ruleName. If the value is blank, defaultValue is written to
	 * the file and returned, so the key shows up there next time. Any exception also returns
	 * defaultValue. Example: a missing tableDataCount key writes 2000000 and returns "2000000".
	 */
	protected String init(String ruleName, String defaultValue){
		try {
			File upChecksqlRule = new File(CloudConstant.upSqlRuleConfigPath);
			UpFileUtil.createNewFile(upChecksqlRule);
			String ruleValue = Util.null2String(PropUtil.getProperties(CloudConstant.upSqlRuleConfigPath, ruleName));
			if(!Util.isBlank(ruleValue)){
				return ruleValue;
			}
			PropUtil.writeProperties(CloudConstant.upSqlRuleConfigPath, ruleName,defaultValue);
		}catch (Exception e){
			e.printStackTrace();
		}
		return defaultValue;
	}
	/**
	 * Flags scripts whose target table is named in the assignTables setting. The list is read once
	 * per instance.
	 */
	public class AssignTables{
		private String ruleName = "assignTables";
		private String assignTables = "";
		public AssignTables(){
			assignTables = init(ruleName,"");
		}
		public void check(Script upSqlScriptBean)throws Exception{
			// The default written by init is an empty list, which turns this rule off.
			if(Util.isBlank(assignTables)){
				return;
			}
			String sqlTargetName = upSqlScriptBean.getSqlTargetName();
			try {
				// This is a case-insensitive per-name match against the configured names. With
				// "ORDERS_HIST" configured, "ORDERS" does not match.
				if(containsTableName(assignTables, sqlTargetName)){
					ScriptMatch usrm = new ScriptMatch.Builder()
							.upSqlBeanId(upSqlScriptBean.getId())
							.upSqlFileBeanId(upSqlScriptBean.getSqlfileId())
							.ruleDesc("过滤指定表" + sqlTargetName)
							.build();
					upSqlScriptRuleMatchRepository.insertOrUpdateInEm(usrm);
				}
			}catch (Exception e){
				// Errors inside the try are printed and not rethrown, so check returns normally
				// after a failed insert.
				new Exception("校验脚本规则出现异常！"+e).printStackTrace();
			}
		}
	}
	/**
	 * Flags scripts whose target table holds at least tableDataCount rows. The threshold defaults
	 * to 2000000.
	 */
	public class TableDataCount{
		private String ruleName = "tableDataCount";
		private int tableDataCount = 2000000;
		UpDBUtils rs = new UpDBUtils();
		public TableDataCount(){
			// A non-numeric configured value makes parseInt throw NumberFormatException out of the
			// constructor.
			tableDataCount = Integer.parseInt(init(ruleName,"2000000"));
		}
		public void check(Script upSqlScriptBean)throws Exception{

			String sqlTargetName = upSqlScriptBean.getSqlTargetName();
			if(!isTableName(sqlTargetName)){
				return;
			}
			String checkSql = "select count(1) as total from "+sqlTargetName;
			try {
				// Tables that don't exist on the script's server are skipped before any count
				// query runs.
				if(!upDbHelper.judgeExsitTableInEc(sqlTargetName,upSqlScriptBean.getServerId())){
					return;
				}
				rs.executeSqlNew(upSqlScriptBean.getServerId(),checkSql, true, new Object[0]);
				// count(1) returns a single row, so at most one match is recorded. A total of
				// 2500000 against 2000000 records a match; 1500000 records none.
				while (rs.next() && rs.getInt("total")>=tableDataCount){
					ScriptMatch usrm = new ScriptMatch.Builder()
							.upSqlBeanId(upSqlScriptBean.getId())
							.upSqlFileBeanId(upSqlScriptBean.getSqlfileId())
							.ruleDesc("表数据大于" + tableDataCount)
							.build();
					upSqlScriptRuleMatchRepository.insertOrUpdateInEm(usrm);
				}
			}catch (Exception e){
				new Exception("校验脚本规则出现异常！"+e).printStackTrace();
			}
		}
		/**
		 * Cloud variant: it reads the row estimate from information_schema TABLE_ROWS instead of
		 * counting every row.
		 */
		public void checkForCloud(Script upSqlScriptBean)throws Exception{

			String sqlTargetName = upSqlScriptBean.getSqlTargetName();
			if(!isTableName(sqlTargetName)){
				return;
			}
			String checkSql = "select TABLE_ROWS as total from  " +
					"information_schema.tables " +
					"where TABLE_NAME= ?";
			// analyze table refreshes the statistics that TABLE_ROWS reports; without this step
			// the estimate can be stale.
			String analyzeSql = "analyze table " + sqlTargetName;

			try {
				if(!upDbHelper.judgeExsitTableInEc(sqlTargetName,upSqlScriptBean.getServerId())){
					return;
				}
				CloudDBUtilsE10 dbUtilsE10 = new CloudDBUtilsE10();
				// Both the analyze statement and the row-count query take the name as given.
				dbUtilsE10.executeSqlNew(upSqlScriptBean.getServerId(),analyzeSql, false, null);
				// The TABLE_NAME filter does not restrict the schema, so tables with the same name
				// in several schemas each return a row. The loop inserts one match per qualifying
				// row and stops at the first row below the threshold.
				rs.executeSqlNew(upSqlScriptBean.getServerId(),checkSql, true, new Object[]{sqlTargetName});
				while (rs.next() && rs.getInt("total")>=tableDataCount){
					ScriptMatch usrm = new ScriptMatch.Builder()
							.upSqlBeanId(upSqlScriptBean.getId())
							.upSqlFileBeanId(upSqlScriptBean.getSqlfileId())
							.ruleDesc("表数据大于" + tableDataCount)
							.build();
					upSqlScriptRuleMatchRepository.insertOrUpdateInEm(usrm);
				}
			}catch (Exception e){
				new Exception("校验脚本规则出现异常！"+e).printStackTrace();
			}
		}
	}

}
