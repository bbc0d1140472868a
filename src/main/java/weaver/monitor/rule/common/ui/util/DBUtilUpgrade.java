/*
 * Opens JDBC connections for the upgrade tooling. Each listed driver class is loaded by name, then
 * DriverManager connects with carriage returns removed from the URL, user and password. The caller
 * owns the returned connection.
 */
package weaver.monitor.rule.common.ui.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.clearCloudUpgrade.CloudUpgradeLogger;

/**
 * 数据库连接工具类
 */
public class DBUtilUpgrade {

	private DBUtilUpgrade() {

	}


	private static final Logger logger = Logger.getLogger(DBUtilUpgrade.class);



	/**
	 * 注册驱动后通过DriverManager获得数据库连接，该连接需要调用方关闭
	 */
	public static Connection getConnection(String[] driverClasses, String url, String user, String password) throws SQLException {
		try {
			initDrivers(driverClasses);
			// A null argument here throws NullPointerException, which the generic catch wraps in a
			// RuntimeException.
			Connection conn = DriverManager.getConnection(url.replaceAll("\r", ""), user.replaceAll("\r", ""), password.replaceAll("\r", ""));
			return conn;
		} catch (SQLException e) {
			System.out.println("连接app数据库失败");
			CloudUpgradeLogger.info("连接数据库失败:" + e.toString());
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			CloudUpgradeLogger.info("连接数据库失败Class.froName:"+ e.toString());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * 注册jdbc驱动
	 */
	private static void initDrivers(String[] driverClasses) {
		try {
			for (String driverClassName : driverClasses) {
				// The catch is outside the loop, so the first class that fails to load ends the
				// loop, later drivers are skipped, and nothing reaches the caller.
				Class.forName(driverClassName.replaceAll("\r", ""));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
