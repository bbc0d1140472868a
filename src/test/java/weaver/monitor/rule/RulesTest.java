package weaver.monitor.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import standin.app.AppServerStandIn;
import standin.es.EsStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.ESMonitor.ESRule;
import weaver.monitor.rule.RedisMonitor.RedisSlowLogRule;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.e10LogLength.ServerLogLengthRule;
import weaver.monitor.rule.netty.handler.ThreadPoolHandler;

/**
 * The scheduled rules, each run as the scheduler runs it, against the servers they watch.
 */
class RulesTest extends MonitorTestBase {

    @Test
    void everyRuleOfTheListIsScheduledAndTheJvmTableStands() {
        for (String rule : new String[]{"ServerRuleInit", "update.ApmAgent", "netty.handler.ThreadPoolHandler",
                "e10DbConnectionPool.ecologyJvmRule", "e10LogLength.ServerLogLengthRule", "ESMonitor.ESRule",
                "RedisMonitor.RedisMonitorRule", "RedisMonitor.RedisSlowLogRule", "backup.EcologyBackupRule"}) {
            assertTrue(ruleScheduler.getRule("weaver.monitor.rule." + rule) != null, rule);
        }
        assertEquals(1, count("select count(*) from information_schema.tables where table_name = 'JVM_MEM_INFO_JSTATE'"));
    }

    @Test
    void threadPoolHandlerRecordsThePoolsOfLocalServers() throws Exception {
        HttpServer app = AppServerStandIn.start(0);
        String machine = machineFor("127.0.0.1");
        registerServer("s-pool", machine, "weaver-pool", "ecology", "/tmp", app.getAddress().getPort());
        try {
            ruleScheduler.getRule(ThreadPoolHandler.class.getName()).process();
            Map<String, Object> row = jdbcTemplate.queryForList("select * from DRUID_POOL_INFO where SERVERID = 's-pool'").get(0);
            assertEquals("httpPool", row.get("NAME"));
            assertEquals(8, row.get("MAX_ACTIVE"));
            List<String> lines = Files.readAllLines(BaseConfig.getCurrentPoolInfoFile("127.0.0.1", "weaver-pool").toPath());
            assertTrue(lines.get(0).startsWith("ALIAS"));
            List<String> header = Arrays.asList(lines.get(0).split("\t"));
            String[] data = lines.get(1).split("\t");
            assertEquals("httpPool", data[header.indexOf("NAME")], lines.get(1));
            assertEquals("8", data[header.indexOf("MAX")], lines.get(1));
        } finally {
            app.stop(0);
            jdbcTemplate.update("delete from server_info where id = 's-pool'");
        }
    }

    @Test
    void serverLogLengthRuleRecordsTheSizesOfALogFolder() throws Exception {
        File serverDir = Files.createTempDirectory("server").toFile();
        File logs = new File(serverDir, "logs");
        logs.mkdirs();
        Files.write(new File(logs, "weaver-log.log").toPath(), new byte[100]);
        Files.write(new File(logs, "weaver-log.2.log").toPath(), new byte[50]);
        Files.write(new File(logs, "other.log").toPath(), new byte[7]);
        String machine = machineFor("127.0.0.1");
        registerServer("s-log", machine, "weaver-log", "E10_MICRO", serverDir.getPath(), 1);
        try {
            ruleScheduler.getRule(ServerLogLengthRule.class.getName()).process();
            Map<String, Object> row = jdbcTemplate.queryForList("select l.* from server_log_length l join server_log_manager m "
                    + "on l.log_manager_id = m.id where m.server_id = 's-log'").get(0);
            assertEquals(157L, row.get("LOG_DIR_LENGTH"));
            assertEquals(150L, row.get("LOG_ALL_LENGTH"));
            assertEquals(2, JSONArray.parseArray(row.get("LOG_FILE_LENGTH_JSON").toString()).size());
        } finally {
            jdbcTemplate.update("delete from server_info where id = 's-log'");
        }
    }

    @Test
    void esRuleRecordsTheNodesOfEveryElasticsearch() throws Exception {
        HttpServer es = EsStandIn.start(0);
        String machine = machineFor("127.0.0.1");
        // one registered before it that does not answer
        registerServer("s-ea", machine, "elasticsearch", "around_server", "/tmp", 1);
        registerServer("s-es", machine, "elasticsearch", "around_server", "/tmp", es.getAddress().getPort());
        try {
            ruleScheduler.getRule(ESRule.class.getName()).process();
            // the scheduler may run the rule too meanwhile: every run writes the same rows again
            int runs = count("select count(*) from ES_NODE_MSG where STATUS = 'green'");
            assertTrue(runs >= 1);
            assertEquals(runs, count("select count(*) from ES_JVM_PERFORMANCE where HEAD_USER_PERCENT is not null"));
            assertEquals(6 * runs, count("select count(*) from ES_THREADPOOL_PERFORMANCE where THREAD_COMPLETED is not null"));
            assertEquals(runs, count("select count(*) from ES_SEARCH_PERFORMANCE where CAST(FS_TOTAL_BYTES AS BIGINT) > 0"));
            assertEquals(runs, count("select count(*) from ES_THEINDEX_PERFORMANCE where REFRESH_TOTAL is not null"));
        } finally {
            es.stop(0);
            jdbcTemplate.update("delete from server_info where id in ('s-ea', 's-es')");
        }
    }

    @Test
    void redisSlowLogGetWritesTheSlowLogOfARealRedis() throws Exception {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.configSet("slowlog-log-slower-than", "0");
            jedis.set("monitor-test", "1");
        }
        new RedisSlowLogRule().slowLogGet("127.0.0.1", 6379, "", "redis");
        File dir = new File(HOME, "data/database/RedisSlowlog/127.0.0.1_6379");
        File[] days = dir.listFiles();
        String log = new String(Files.readAllBytes(days[0].listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("monitor-test"), log);
    }
}
