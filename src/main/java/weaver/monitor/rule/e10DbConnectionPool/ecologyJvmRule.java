/*
 * Creates the JVM_MEM_INFO_JSTATE table and its INFO_TIME index in a static block that runs when
 * the class is loaded. The table DDL uses SERIAL and TIMESTAMP on PostgreSQL and AUTO_INCREMENT
 * and DATETIME on other platform types. The scheduled process hook does nothing.
 */
package weaver.monitor.rule.e10DbConnectionPool;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * 类加载时新建表 JVM_MEM_INFO_JSTATE 及其 INFO_TIME 索引
 */
public class ecologyJvmRule extends CronScheduleRuleTemplate {

    private static final BaseDbService baseDbService = BaseDbService.getInstance();

    static{
        // Any failure, including the table already existing, is swallowed so that class loading
        // still succeeds.
        try {
            JdbcTemplate jt = SpringContextUtil.getBean(JdbcTemplate.class);
            if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
                jt.execute(" CREATE TABLE JVM_MEM_INFO_JSTATE (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP,S0 FLOAT ,S1 FLOAT ,E FLOAT,  O FLOAT , M FLOAT, CCS FLOAT,YGC INT,YGCT FLOAT,FGC INT,FGCT FLOAT,GCT FLOAT,SERVERID VARCHAR(50))");
            } else {
                jt.execute(" CREATE TABLE JVM_MEM_INFO_JSTATE (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,S0 FLOAT ,S1 FLOAT ,E FLOAT,  O FLOAT , M FLOAT, CCS FLOAT,YGC INT,YGCT FLOAT,FGC INT,FGCT FLOAT,GCT FLOAT,SERVERID VARCHAR(50))");
            }
        } catch (Throwable e) {
        }
        // This runs in its own try, so the index is still attempted when table creation failed
        // because the table was already there.
        try {
            JdbcTemplate jt = SpringContextUtil.getBean(JdbcTemplate.class);
            jt.execute("create INDEX idx_jvm_js_time on JVM_MEM_INFO_JSTATE (INFO_TIME)");
        } catch (Throwable e) {
        }
    }

    private JdbcTemplate
    jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Each scheduled run is a no-op; the rule's work happens only in the static initializer.
     */
    @Override
    public void process() {
    }
}
