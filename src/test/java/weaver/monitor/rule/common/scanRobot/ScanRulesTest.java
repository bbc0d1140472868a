package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.nacos.NacosStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.robot.e10.controller.ControllerE10;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * The scan rules, each run as the scheduler runs it: lost robots are started again, RabbitMQ's
 * queues are stored, log-level overrides expire, and old files are cleared.
 */
class ScanRulesTest extends MonitorTestBase {

    private static List<ProcessHandle> robotsStartedHere() {
        return ProcessHandle.current().children().filter(child -> {
            try {
                return new String(Files.readAllBytes(Paths.get("/proc", String.valueOf(child.pid()), "cmdline")),
                        StandardCharsets.UTF_8).contains(MonitorAgentService.ROBOT_MAIN);
            } catch (IOException e) {
                return false;
            }
        }).collect(Collectors.toList());
    }

    /**
     * A robot registered on that ip of this machine, in a folder of its own, that is not running.
     */
    private String lostRobot(String ip) throws Exception {
        File dir = Files.createTempDirectory("lost-robot").toFile();
        new File(dir, "app/conf").mkdirs();
        Files.write(new File(dir, "app/conf/robot.properties").toPath(),
                List.of("monitor.port=" + packetServer.getPort(), "robot.ip=" + ip, "robot.http.port=0"));
        String machine = machineFor(ip);
        jdbcTemplate.update("merge into monitoragent(machine_id, ip, port, monitor_dir) key(machine_id) values(?, ?, 1, ?)",
                machine, ip, dir.getPath());
        return machine;
    }

    @Test
    void autoRestartRobotStartsALostRobotFromItsFolderOnce() throws Exception {
        String machine = lostRobot("127.0.0.2");
        List<ProcessHandle> before = robotsStartedHere();
        try {
            ruleScheduler.getRule(ScanAutoRestartRobot.class.getName()).process();
            ruleScheduler.getRule(ScanAutoRestartRobot.class.getName()).process();
            long end = System.currentTimeMillis() + 60000;
            while (MonitorAgentManager.getInstance().getClientIdByMachineId(machine) == null && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertNotNull(MonitorAgentManager.getInstance().getClientIdByMachineId(machine));
            int port = count("select port from monitoragent where machine_id = ?", machine);
            HttpResponse<String> health = java.net.http.HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.2:" + port + "/robotHttpHealth.json")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, health.statusCode());
            assertEquals(1, robotsStartedHere().stream().filter(robot -> !before.contains(robot)).count());
        } finally {
            robotsStartedHere().forEach(ProcessHandle::destroy);
            jdbcTemplate.update("delete from monitoragent where machine_id = ?", machine);
        }
    }

    @Test
    void autoRestartRobotStartsNothingWhileAMonitorCheckIsUnderWay() throws Exception {
        String machine = lostRobot("127.0.0.3");
        List<ProcessHandle> before = robotsStartedHere();
        jdbcTemplate.update("insert into monitor_check(id) values('check-1')");
        try {
            ruleScheduler.getRule(ScanAutoRestartRobot.class.getName()).process();
            Thread.sleep(500);
            assertTrue(before.containsAll(robotsStartedHere()));
        } finally {
            jdbcTemplate.update("delete from monitor_check");
            jdbcTemplate.update("delete from monitoragent where machine_id = ?", machine);
        }
    }

    private static String rabbit(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:15672" + path)).version(java.net.http.HttpClient.Version.HTTP_1_1)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(response.statusCode() < 300, path + ": " + response.statusCode() + " " + response.body());
        return response.body();
    }

    private static void queueWith(String queue, int messages) throws Exception {
        rabbit("PUT", "/api/queues/%2F/" + queue, "{\"durable\":false,\"auto_delete\":false}");
        for (int i = 0; i < messages; i++) {
            rabbit("POST", "/api/exchanges/%2F/amq.default/publish",
                    "{\"properties\":{},\"routing_key\":\"" + queue + "\",\"payload\":\"m\",\"payload_encoding\":\"string\"}");
        }
        long end = System.currentTimeMillis() + 30000;
        while (JSON.parseObject(rabbit("GET", "/api/queues/%2F/" + queue, null)).getIntValue("messages_ready") != messages) {
            assertTrue(System.currentTimeMillis() < end, queue + " does not show its messages");
            Thread.sleep(500);
        }
    }

    @Test
    void rabbitMqViewStoresTheNodesAndTheQueuesByReadyMessages() throws Exception {
        queueWith("scan-view-one", 1);
        queueWith("scan-view-two", 2);
        try {
            ruleScheduler.getRule(ScanRabbitMqView.class.getName()).process();
            // the rows of this run are the last two (the rule also runs on its cron)
            List<String> queues = jdbcTemplate.queryForList("select name || ':' || ready_count from monitor_mq "
                    + "where name like 'scan-view-%' order by id desc limit 2", String.class);
            assertEquals(List.of("scan-view-one:1", "scan-view-two:2"), queues);
            assertTrue(count("select count(*) from mq_monitor where name like 'rabbit@%' and running and mem_used > 0") > 0);
            assertTrue(count("select count(*) from mq_monitor_message where ready >= 3 and queues_total >= 2") > 0);
        } finally {
            rabbit("DELETE", "/api/queues/%2F/scan-view-one", null);
            rabbit("DELETE", "/api/queues/%2F/scan-view-two", null);
        }
    }

    @Test
    void nacosLogExpiresTheOverridesWhoseTimeHasPassed() throws Exception {
        HttpServer nacos = NacosStandIn.start(0);
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        try {
            NacosUtil.publishConfig("weaver-log.properties", "DEFAULT_GROUP",
                    "server.port=8080\nlogging.level.com.weaver.a = DEBUG\nlogging.level.com.weaver.b=INFO");
            String insert = "insert into logging_level_config(data_id, group_name, logger_name, time) values('weaver-log.properties', 'DEFAULT_GROUP', ?, ?)";
            jdbcTemplate.update(insert, "com.weaver.a", Timestamp.from(Instant.now().minusSeconds(60)));
            jdbcTemplate.update(insert, "com.weaver.b", Timestamp.from(Instant.now().plusSeconds(3600)));
            ruleScheduler.getRule(ScanNacosLog.class.getName()).process();
            assertEquals("server.port=8080\nlogging.level.com.weaver.b=INFO", NacosUtil.getConfig("weaver-log.properties", "DEFAULT_GROUP"));
            assertEquals(List.of("com.weaver.b"), jdbcTemplate.queryForList("select logger_name from logging_level_config", String.class));
        } finally {
            jdbcTemplate.update("delete from logging_level_config");
            nacos.stop(0);
        }
    }

    private static File file(File dir, String path, long daysOld) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(file.toPath(), FileTime.from(Instant.now().minus(daysOld, ChronoUnit.DAYS)));
        return file;
    }

    @Test
    void logClearRemovesOldPackagesDownloadsMigrationsProfilersAndUpgradedEcologyFiles() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        File home = new File(RuntimeUtil.getWebAppRootPath());
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        File oldZip = file(home, "updateMaster/old.zip", 3);
        File newZip = file(home, "updateMaster/new.zip", 0);
        File oldBoth = file(home, "updateMasterAndAgent/both.zip", 3);
        File download = file(home, "download/" + Year.now() + "0101/f.txt", 0);
        File otherDownload = file(home, "download/other/f.txt", 0);
        File result = file(home, "migration/MigrationResult.txt", 40);
        File oldMigration = file(home, "migration/20200101/a.txt", 40);
        File todaysMigration = file(home, "migration/" + today + "/b.txt", 0);
        File profiler = file(home, ControllerE10.ASYNC_PROFILER_LIB, 0);
        File robotProfiler = file(robotHome, ControllerE10.ASYNC_PROFILER_LIB, 0);
        File ecology = file(home, "ecology_20240101/lib/a.jar", 0);
        File tools = file(home, "ecology/tools/t.sh", 0);
        jdbcTemplate.update("merge into server_install_task(id, status) key(id) values('install-1', 4)");
        jdbcTemplate.update("merge into up_task(task_id, status) key(task_id) values('up-1', 'UPGRADE_SUCCESS')");
        try {
            ruleScheduler.getRule(ScanLogClear.class.getName()).process();
            for (File gone : new File[]{oldZip, oldBoth, download, oldMigration, profiler, robotProfiler, ecology}) {
                assertFalse(gone.exists(), gone.getPath());
            }
            for (File kept : new File[]{newZip, otherDownload, result, todaysMigration, tools}) {
                assertTrue(kept.exists(), kept.getPath());
            }
        } finally {
            jdbcTemplate.update("delete from up_task");
        }
    }
}
