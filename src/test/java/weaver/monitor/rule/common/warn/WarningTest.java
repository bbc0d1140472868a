package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.app.AppServerStandIn;
import standin.nacos.NacosStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.dfault.warn.AppDbConnectWarning;
import weaver.monitor.rule.common.ui.services.mc.MCHelper;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.secondDev.warn.RecordingWarnWay;

/**
 * The warning rule runs each check on what it watches, and the consumer sends what they find
 * through the ways of its option.
 */
class WarningTest extends MonitorTestBase {

    private final List<String> servers = new ArrayList<>();
    private final List<String> machines = new ArrayList<>();

    @BeforeEach
    void installed() {
        jdbcTemplate.update("merge into server_install_task(id, status) key(id) values('install-1', 4)");
    }

    @AfterEach
    void cleanUp() {
        jdbcTemplate.update("delete from warn_option");
        servers.forEach(id -> jdbcTemplate.update("delete from server_info where id = ?", id));
        machines.forEach(id -> jdbcTemplate.update("delete from machine_info where id = ?", id));
    }

    private String option(String dataSource, int category, String ways, Double highThreshold) {
        String name = "warn-" + UUID.randomUUID();
        jdbcTemplate.update("insert into warn_option(id, warn_name, datasource_id, category, warn_way_id, high_threshold, high_frequency) "
                + "values(?, ?, ?, ?, ?, ?, 3600)", UUID.randomUUID().toString(), name, dataSource, category, ways, highThreshold);
        return name;
    }

    private String serverOption(String dataSource) {
        return option(dataSource, 1, "1", null);
    }

    private String server(String machineId, String id, String name, String type, int port) {
        registerServer(id, machineId, name, type, "/tmp", port);
        servers.add(id);
        return "127.0.0.1:" + port + "/" + name;
    }

    private String machine(String id, String ip) {
        jdbcTemplate.update("insert into machine_info(id, ip) values(?, ?)", id, ip);
        machines.add(id);
        return id;
    }

    private String connectedRobot() throws Exception {
        String machine = machineFor("127.0.0.1");
        startRobot();
        long end = System.currentTimeMillis() + 45000;
        while (MonitorAgentManager.getInstance().getClientIdByMachineId(machine) == null) {
            assertTrue(System.currentTimeMillis() < end, "the robot did not connect");
            Thread.sleep(200);
        }
        return machine;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void run(int times) {
        for (int i = 0; i < times; i++) {
            ruleScheduler.getRule(WarningRule.class.getName()).process();
        }
    }

    private static long sent(List<String> record, String part) {
        return record.stream().filter(message -> message.contains(part)).count();
    }

    private static void awaitSent(String part) throws InterruptedException {
        await(() -> sent(SentMessage.SENT, part) > 0);
    }

    @Test
    void aMachineWhoseRobotIsNotConnectedWarns() throws Exception {
        machine("m-lost", "127.0.0.21");
        String name = option("1", 2, "1", null);
        run(1);
        awaitSent("HIGH 127.0.0.21 " + name + ",127.0.0.21");
    }

    @Test
    void aServerThatStopsUnaskedWarnsAtTheSecondLook() throws Exception {
        String server = server(machineFor("127.0.0.1"), "s-stop", "weaver-stop", "E10_MICRO", freePort());
        String name = serverOption("2");
        run(2);
        awaitSent(name + "," + server);
    }

    @Test
    void aServerTheUserStoppedThroughTheMonitorDoesNotWarn() throws Exception {
        String server = server(machineFor("127.0.0.1"), "s-userstop", "weaver-userstop", "E10_MICRO", freePort());
        jdbcTemplate.update("update server_info set server_dir = ? where id = 's-userstop'",
                write(Files.createTempDirectory("userstop").toFile(), "stop.sh", "true\n").getParent());
        assertEquals(true, JSONObject.parseObject(postJson("operatorService.json", "{\"operator\":\"stop\",\"id\":\"s-userstop\"}").body()).get("data"));
        serverOption("2");
        run(3);
        Thread.sleep(1500);
        assertEquals(0, sent(SentMessage.SENT, server));
    }

    @Test
    void aServerWhoseUserDoesNotOwnItsNfsFolderWarns() throws Exception {
        String machine = connectedRobot();
        HttpServer app = AppServerStandIn.start(0);
        File folder = Files.createTempDirectory("nfs").toFile();
        Files.setOwner(folder.toPath(), folder.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
        try {
            String server = server(machine, "s-nfs", "weaver-nfs", "E10_MICRO", app.getAddress().getPort());
            server(machine("m-nfs", "127.0.0.22"), "s-nfs-host", "weaver-nfs-host", "E10_MICRO", freePort());
            jdbcTemplate.update("insert into nfs_setting(local_machine_id, nfs_path, nfs_ip) values(?, ?, '127.0.0.22')", machine, folder.getPath());
            option("3", 1, "1", null);
            run(1);
            awaitSent(server + ",process " + ProcessHandle.current().pid() + " runs as " + System.getProperty("user.name")
                    + ", " + folder.getPath() + " belongs to nobody");
        } finally {
            app.stop(0);
            jdbcTemplate.update("delete from nfs_setting");
        }
    }

    @Test
    void aDiskOverTheThresholdWarnsWithItsUsage() throws Exception {
        machineFor("127.0.0.1");
        String name = option("4", 2, "1", 0.0);
        run(1);
        awaitSent("HIGH 127.0.0.1 127.0.0.1," + name + ":");
    }

    @Test
    void aJvmWhoseOldGenerationStaysFullWarns() throws Exception {
        String server = server(connectedRobot(), "s-oom", "weaver-oom", "E10_MICRO", freePort());
        for (int fgc = 10; fgc <= 12; fgc++) {
            JSONObject packet = new JSONObject();
            packet.put("handler", "E10ServiceJvmPacketHandler");
            packet.put("sign", "s-oom");
            packet.put("body", "{\"msg\":\"接口返回成功\",\"data\":{\"tUsed\":1,\"tCommitted\":1,\"mc\":1,\"mu\":1,\"ou\":990,\"oc\":1000,\"ygc\":1,\"fgc\":" + fgc + "}}");
            sendLine(packet.toJSONString());
            int rows = fgc - 9;
            await(() -> count("select count(*) from JVM_MEM_INFO where SERVERID = 's-oom'") == rows);
        }
        String name = serverOption("5");
        run(1);
        awaitSent(name + "," + server);
    }

    @Test
    void aServerWhoseMysqlDatabaseIsStoppedWarnsWithTheErrorAndNotOnceItRuns() throws Exception {
        String machine = connectedRobot();
        HttpServer nacos = NacosStandIn.start(0);
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        try {
            String server = server(machine, "s-db", "weaver-db", "E10_MICRO", freePort());
            jdbcTemplate.update("update server_info set data_id = 'weaver-db.properties' where id = 's-db'");
            String config = "spring.datasource.url=jdbc:mysql://127.0.0.1:%d/mysql\nspring.datasource.username=" + DB_USER
                    + "\nspring.datasource.password=" + DB_PASSWORD + "\n";
            NacosUtil.publishConfig("weaver-db.properties", "DEFAULT_GROUP", String.format(config, freePort()));
            serverOption("6");
            run(1);
            awaitSent(server + ",无法连接数据库，错误：");
            NacosUtil.publishConfig("weaver-db.properties", "DEFAULT_GROUP", String.format(config, 3306));
            assertNull(new AppDbConnectWarning().getData(null, Collections.singletonMap("SERVERID", "s-db")));
        } finally {
            nacos.stop(0);
            System.clearProperty("nacos.addr");
        }
    }

    @Test
    void aServerThatListensButDoesNotAnswerWarns() throws Exception {
        HttpServer mute = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mute.start();
        try {
            String server = server(machineFor("127.0.0.1"), "s-mute", "weaver-mute", "ecology", mute.getAddress().getPort());
            String name = serverOption("7");
            run(1);
            awaitSent(name + "," + server);
        } finally {
            mute.stop(0);
        }
    }

    @Test
    void anAroundServerThatIsDownWarns() throws Exception {
        String server = server(machineFor("127.0.0.1"), "s-around", "redis-around", "around_server", freePort());
        String name = serverOption("8");
        run(1);
        awaitSent(name + "," + server);
    }

    @Test
    void aWarningGoesOnceThroughEachWayOfItsOption() throws Exception {
        jdbcTemplate.update("merge into warn_way_info(id, name, class_name) key(id) values('9', 'class_recording', ?)", RecordingWarnWay.class.getName());
        try {
            String server = server(machineFor("127.0.0.1"), "s-ways", "redis-ways", "around_server", freePort());
            String message = option("8", 1, "1,2,3,4,9", null) + "," + server;
            run(1);
            await(() -> sent(SentMessage.SENT, message) == 1 && sent(MCHelper.SENT, message) == 3 && sent(RecordingWarnWay.SENT, message) == 1);
            run(1);
            Thread.sleep(1500);
            assertEquals(1, sent(SentMessage.SENT, message));
            assertEquals(1, sent(MCHelper.SENT, "2 " + message));
            assertEquals(1, sent(MCHelper.SENT, "3 " + message));
            assertEquals(1, sent(MCHelper.SENT, "4 " + message));
            assertEquals(1, sent(RecordingWarnWay.SENT, message));
        } finally {
            jdbcTemplate.update("delete from warn_way_info where id = '9'");
        }
    }

    @Test
    void aMachineAndServerInGoodStateYieldNoWarning() throws Exception {
        String machine = connectedRobot();
        HttpServer app = AppServerStandIn.start(0);
        try {
            String server = server(machine, "s-good", "weaver-good", "ecology", app.getAddress().getPort());
            String lost = option("1", 2, "1", null);
            String disk = option("4", 2, "1", 100.0);
            for (String dataSource : new String[]{"2", "5", "7", "8"}) {
                serverOption(dataSource);
            }
            run(2);
            Thread.sleep(1500);
            assertEquals(0, sent(SentMessage.SENT, server));
            assertEquals(0, sent(SentMessage.SENT, lost + ",127.0.0.1"));
            assertEquals(0, sent(SentMessage.SENT, disk));
        } finally {
            app.stop(0);
        }
    }
}
