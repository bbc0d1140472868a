package weaver.monitor.rule.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.examine.baseDataVerify.BaseDataVerifyRule;

/**
 * The base-data examine, run as the scheduler runs it, records what does not match the machines.
 */
class BaseDataVerifyRuleTest extends MonitorTestBase {

    @Test
    void examineRecordsMachinesWithoutRobotAndMissingServerFolders() {
        String machine = machineFor("127.0.0.9");
        registerServer("s-verify", machineFor("127.0.0.1"), "weaver-verify", "E10_MICRO", "/no/such/folder", 1);
        try {
            ruleScheduler.getRule(BaseDataVerifyRule.class.getName()).process();
            Map<String, Object> row = jdbcTemplate.queryForList("select * from examine_result order by id desc").get(0);
            assertEquals(true, row.get("WARNING"));
            assertEquals("运维平台基础数据检查", row.get("RULE_NAME"));
            String data = row.get("DATA").toString();
            assertTrue(data.contains("127.0.0.9"), data);
            assertTrue(data.contains("/no/such/folder"), data);
        } finally {
            jdbcTemplate.update("delete from server_info where id = 's-verify'");
            jdbcTemplate.update("delete from machine_info where id = ?", machine);
        }
    }
}
