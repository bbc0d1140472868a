package weaver.monitor.rule.common.h2Compact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.File;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;

/**
 * The compaction of the monitor's database, run as the scheduler runs it.
 */
class H2ShutdownCompactRuleTest extends MonitorTestBase {

    @Test
    void aDatabasePastItsSizeIsCompactedAndTheMonitorGoesOnServing() throws Exception {
        File db = new File(HOME, "db/monitordb.mv.db");
        jdbcTemplate.execute("create table if not exists compact_fill (id int, data varchar(20000))");
        String data = new String(new char[10000]).replace('\0', 'x');
        for (int i = 0; i < 2000; i++) {
            jdbcTemplate.update("insert into compact_fill values(?, ?)", i, data + i);
        }
        jdbcTemplate.execute("checkpoint sync");
        jdbcTemplate.execute("drop table compact_fill");
        jdbcTemplate.execute("checkpoint sync");
        long before = db.length();
        System.setProperty("h2.compact.size", "0");
        try {
            ruleScheduler.getRule(H2ShutdownCompactRule.class.getName()).process();
        } finally {
            System.clearProperty("h2.compact.size");
        }
        assertTrue(db.length() < before / 2, before + " -> " + db.length());
        assertEquals(1, count("select count(*) from monitor_user where username = 'admin'"));
        assertEquals(false, JSON.parseObject(postJson("check_confirm_alter.json", "{\"id\":\"none\",\"processingStatus\":1}").body()).get("data"));
    }
}
