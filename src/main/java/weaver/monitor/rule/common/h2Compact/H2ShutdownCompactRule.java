/*
 * Scheduled check that shrinks the embedded H2 database file once it grows past a configured size.
 * process acts only when the active database is H2: it measures db/monitordb.mv.db under the
 * monitor path and calls compactDB when the size exceeds the h2.compact.size threshold, in
 * gigabytes. compactDB raises UIController.isShutDown while it issues H2's SHUTDOWN COMPACT over a
 * separate JDBC connection, then lowers the flag whatever the outcome.
 */
package weaver.monitor.rule.common.h2Compact;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.UIController;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

public class H2ShutdownCompactRule extends CronScheduleRuleTemplate {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static long lastModifyTime = 0L;

    /**
     * 检查H2数据库文件大小，超过配置的阈值(G)时执行收缩
     */
    @Override
    public void process() {
        try{
            if(JdbcTemplateUtil.DataBaseName.isH2()){
                logger.info("H2检查开始");
                // The threshold defaults to 20 when the property is unset; a non-numeric value
                // makes parseInt throw NumberFormatException, which the catch below logs.
                String sizeString = SystemSetting.getRealProperty("h2.compact.size", "20");
                int size = Integer.parseInt(sizeString);
                File dbFile = new File(RuntimeUtil.getMonitorPath(), "db/monitordb.mv.db");
                // Long division first truncates to whole megabytes, and only the last step divides
                // by 1024.0. For example, 21,500,000,000 bytes becomes 20,503 MB and then about
                // 20.02 G, which exceeds the default threshold of 20.
                double dirSize = dbFile.exists() ? FileUtils.sizeOf(dbFile)/1024l/1024l/1024.0 : 0;
                logger.info("数据库大小检查：{}G", dirSize);
                if (!dbFile.exists() || dirSize <= size) {
                    return;
                }
                logger.info("数据库大小超过{}g,开始收缩数据库", size);
                compactDB();
                dirSize = FileUtils.sizeOf(dbFile)/1024l/1024l/1024.0;
                logger.info("收缩完成,当前大小{}g", dirSize);
            }
        }catch (NumberFormatException e){
            logger.error("H2收缩异常",e);
        }
    }
    public boolean compactDB(){
        long start = System.currentTimeMillis();
        // The flag is set before connecting and cleared in the finally block, so it is false again
        // after success, failure or a non-H2 database.
        UIController.isShutDown = true;
        try {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            DruidDataSource dataSource = (DruidDataSource) jdbcTemplate.getDataSource();
            if (JdbcTemplateUtil.DataBaseName.isH2()) {
                Connection conn = null;
                Statement stmt = null;
                try {
                    // The connection is opened straight from the pool's URL and credentials, not
                    // borrowed from the pool, and the cast above requires the data source to be a
                    // DruidDataSource.
                    conn = DriverManager.getConnection(dataSource.getUrl(), dataSource.getUsername(), dataSource.getPassword());
                    stmt = conn.createStatement();
                    stmt.execute("SHUTDOWN COMPACT");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (stmt != null)
                            stmt.close();
                        if (conn != null)
                            conn.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        } finally {
            UIController.isShutDown = false;
        }
        return false;
    }

    public static void clearCache(){
        lastModifyTime = 0L;
    }
}
