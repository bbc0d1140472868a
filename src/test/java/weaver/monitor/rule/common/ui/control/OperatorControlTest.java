package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.app.AppServerStandIn;
import standin.nacos.NacosStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * The server pages' operations, as the logged-in admin.
 */
class OperatorControlTest extends MonitorTestBase {

    private JSONObject post(String operation, String body) throws Exception {
        return JSON.parseObject(postJson(operation, body).body());
    }

    private JSONArray names(JSONArray servers) {
        JSONArray names = new JSONArray();
        servers.forEach(server -> names.add(((JSONObject) server).getString("serverName")));
        return names;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterEach
    void clean() {
        jdbcTemplate.update("delete from server_info where id like 'op-%'");
        jdbcTemplate.update("delete from server_machine where id like 'op-%'");
        jdbcTemplate.update("delete from up_micro_server where server_name like 'weaver-op-%'");
        jdbcTemplate.update("delete from monitor_role_server");
        jdbcTemplate.update("delete from around_server where password = 'op-secret'");
        jdbcTemplate.update("update monitor_user_role set role_id = 1 where user_id = 1");
    }

    @Test
    void theListIsPagedAndFilteredByTypeStatusAndKeyword() throws Exception {
        String machine = machineFor("127.0.0.1");
        registerServer("op-a", machine, "weaver-op-alpha", "E10_MICRO", "/tmp/op-a", 8201);
        registerServer("op-b", machine, "weaver-op-beta", "E10_MICRO", "/tmp/op-b", 8202);
        registerServer("op-n", machine, "weaver-op-nacos", "around_server", "/tmp/op-n", 8203);
        jdbcTemplate.update("update server_info set serverstatus = 6 where id = 'op-b'");

        JSONObject page = post("getServerList.json", "{\"type\":\"E10_MICRO\",\"searchInput\":\"weaver-op\",\"pageSize\":1,\"currentPage\":2}").getJSONObject("data");
        assertEquals(2, page.getIntValue("code"));
        JSONArray servers = page.getJSONObject("data").getJSONArray("E10_MICRO");
        assertEquals(JSON.parseArray("[\"weaver-op-beta\"]"), names(servers));
        assertEquals(3, servers.getJSONObject(0).getJSONArray("permissions").size());
        assertEquals(0, servers.getJSONObject(0).getIntValue("attach"));

        JSONObject byStatus = post("getServerList.json", "{\"type\":\"E10_MICRO\",\"searchInput\":\"weaver-op 820\",\"serverStatus\":6}").getJSONObject("data");
        assertEquals(JSON.parseArray("[\"weaver-op-beta\"]"), names(byStatus.getJSONObject("data").getJSONArray("E10_MICRO")));

        assertFalse(post("getServerList.json", "{\"searchInput\":\"weaver-op\"}").getBooleanValue("status"));
    }

    @Test
    void onTheListPageTheAroundServersOfOneNameAreOneCluster() throws Exception {
        String machine = machineFor("127.0.0.1");
        registerServer("op-r1", machine, "rabbitmq", "around_server", "/tmp/op-r1", 5672);
        registerServer("op-r2", machine, "rabbitmq", "around_server", "/tmp/op-r2", 5673);
        registerServer("op-nc", machine, "nacos", "around_server", "/tmp/op-nc", 8848);
        jdbcTemplate.update("insert into around_server(type, password) values('rabbitmq', 'op-secret')");

        JSONArray servers = post("getServerList.json", "{\"type\":\"around_server\",\"isServerInfo\":true,\"pageSize\":100}")
                .getJSONObject("data").getJSONObject("data").getJSONArray("around_server");
        JSONObject rabbitmq = servers.stream().map(JSONObject.class::cast).filter(s -> "rabbitmq".equals(s.getString("serverName"))).findFirst().get();
        assertTrue(rabbitmq.getBooleanValue("colony"));
        assertEquals(2, rabbitmq.getJSONArray("colonyServer").size());
        assertEquals("127.0.0.1:15672", rabbitmq.getString("serverForUrl"));
        assertEquals("admin/op-secret", rabbitmq.getString("password"));
        JSONObject nacos = servers.stream().map(JSONObject.class::cast).filter(s -> "nacos".equals(s.getString("serverName"))).findFirst().get();
        assertFalse(nacos.getBooleanValue("colony"));
        assertEquals("127.0.0.1:8848/nacos", nacos.getString("serverForUrl"));
    }

    @Test
    void anotherRoleSeesOnlyTheServersGivenIt() throws Exception {
        String machine = machineFor("127.0.0.1");
        registerServer("op-a", machine, "weaver-op-alpha", "E10_MICRO", "/tmp/op-a", 8201);
        registerServer("op-b", machine, "weaver-op-beta", "E10_MICRO", "/tmp/op-b", 8202);
        jdbcTemplate.update("update monitor_user_role set role_id = 2 where user_id = 1");
        jdbcTemplate.update("insert into monitor_role_server(role_id, server_id) values(2, 'op-a')");

        JSONArray servers = post("getServerListByParm.json", "{\"type\":\"E10_MICRO\",\"searchInput\":\"weaver-op\"}").getJSONArray("data");
        assertEquals(JSON.parseArray("[\"weaver-op-alpha\"]"), names(servers));
        // role 2 has no menus: the servers get no operations
        JSONObject list = post("getServerList.json", "{\"type\":\"E10_MICRO\",\"searchInput\":\"weaver-op\"}").getJSONObject("data");
        assertEquals(null, list.getJSONObject("data").getJSONArray("E10_MICRO").getJSONObject(0).get("permissions"));
    }

    @Test
    void theWholeListCanHoldTheServersOfTheInstallationPlan() throws Exception {
        registerServer("op-a", machineFor("127.0.0.1"), "weaver-op-alpha", "E10_MICRO", "/tmp/op-a", 8201);
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, server_port, install_path, status)"
                + " values('op-plan', 'E10_MICRO', 'weaver-op-planned', ?, '8299', '/tmp/op-plan', 0)", machineFor("127.0.0.1"));

        JSONObject all = post("getAllServerList.json", "{\"searchInput\":\"weaver-op\"}").getJSONObject("data");
        assertEquals(JSON.parseArray("[\"weaver-op-alpha\"]"), names(all.getJSONArray("data")));
        JSONObject plan = post("getAllServerList.json", "{\"includeInstall\":\"1\",\"pageSize\":100}").getJSONObject("data");
        assertTrue(names(plan.getJSONArray("data")).contains("weaver-op-planned"));
        assertEquals(count("select count(*) from server_machine"), plan.getIntValue("code"));
    }

    @Test
    void theDetailHoldsTheServersSettingsAndVersion() throws Exception {
        File dir = Files.createTempDirectory("op-detail").toFile();
        Files.write(new File(dir, "install.conf").toPath(), "XMX=2048m\nxms=1024m\n".getBytes(StandardCharsets.UTF_8));
        registerServer("op-d", machineFor("127.0.0.1"), "weaver-op-detail", "E10_MICRO", dir.getPath(), 8204);
        jdbcTemplate.update("merge into up_micro_server(server_name, version, update_time) key(server_name) values('weaver-op-detail', '10.0.2', '2024-05-01')");

        JSONObject detail = post("getServerDetailById.json", "{\"serverId\":\"op-d\"}").getJSONObject("data");
        assertEquals("2048m", detail.getString("xmx"));
        assertEquals("1024m", detail.getString("xms"));
        assertEquals("10.0.2", detail.getString("version"));
        assertEquals("2024-05-01", detail.getString("updateTime"));
        assertEquals("Tomcat", detail.getString("midName"));

        assertFalse(post("getServerDetailById.json", "{\"serverId\":\"op-none\"}").getBooleanValue("status"));
    }

    @Test
    void theLibrariesAreTheJarsOfTheCodeFolder() throws Exception {
        File root = Files.createTempDirectory("op-root").toFile();
        Files.createDirectories(new File(root, "WEB-INF/lib").toPath());
        Files.write(new File(root, "WEB-INF/lib/op.jar").toPath(), new byte[2048]);
        registerServer("op-l", machineFor("127.0.0.1"), "weaver-op-lib", "E10_MICRO", "/tmp/op-l", 8205);
        registerServer("op-g", machineFor("127.0.0.1"), "weaver-gateway", "E10_MICRO", "/tmp/op-g", 8206);
        jdbcTemplate.update("update server_info set rootdir = ? where id in ('op-l', 'op-g')", root.getPath());

        JSONArray libraries = post("getServerLibrariesById.json", "{\"serverId\":\"op-l\"}").getJSONArray("data");
        JSONObject jar = libraries.getJSONObject(0).getJSONArray("libFiles").getJSONObject(0);
        assertEquals("op.jar", jar.getString("jarName"));
        assertEquals("2 KB", jar.getString("fileSize"));
        assertEquals(0, post("getServerLibrariesById.json", "{\"serverId\":\"op-g\"}").getJSONArray("data").size());
    }

    @Test
    void serversAreStartedStoppedAndRestartedWithTheirScripts() throws Exception {
        File dir = Files.createTempDirectory("op-ops").toFile();
        Files.write(new File(dir, "start.sh").toPath(), "echo start >> ops.log\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "stop.sh").toPath(), "echo stop >> ops.log\n".getBytes(StandardCharsets.UTF_8));
        registerServer("op-o", machineFor("127.0.0.1"), "weaver-op-ops", "E10_MICRO", dir.getPath(), 8207);
        File log = new File(dir, "ops.log");

        assertEquals(true, post("operatorService.json", "{\"operator\":\"start\",\"id\":\"op-o\"}").get("data"));
        assertEquals(true, post("operatorService.json", "{\"operator\":\"restart\",\"id\":\"op-o\"}").get("data"));
        assertEquals(true, post("stopResinRealIp.json", "{\"ip\":\"127.0.0.1\",\"app\":\"weaver-op-ops\"}").get("data"));
        assertEquals("start\nstop\nstart\nstop\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));

        assertFalse(post("operatorService.json", "{\"operator\":\"kill\",\"id\":\"op-o\"}").getBooleanValue("status"));
        assertFalse(post("stopResinRealIp.json", "{\"ip\":\"127.0.0.9\",\"app\":\"weaver-op-ops\"}").getBooleanValue("status"));
        assertEquals("start\nstop\nstart\nstop\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Whether the pid the table records for the server is that of the process its start.sh started last.
     */
    private boolean recordsStartedPid(String id, File dir) {
        try {
            return Integer.valueOf(read(dir, "app.pid").trim()).equals(jdbcTemplate.queryForObject("select pid from server_info where id = ?", Integer.class, id));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void aRestartStartsTheServerOnceTheStoppedOneHasEndedAndTheStartRecordsItsPid() throws Exception {
        int port = freePort();
        File dir = appServerDir(port, "");
        registerServer("op-rs", machineFor("127.0.0.1"), "weaver-op-restart", "E10_MICRO", dir.getPath(), port);
        try {
            assertEquals(true, post("operatorService.json", "{\"operator\":\"start\",\"id\":\"op-rs\"}").get("data"));
            await(() -> recordsStartedPid("op-rs", dir));
            String first = read(dir, "app.pid");
            // the stopped process ends two seconds after stop.sh returns: started at once, the new one could not take the port
            assertEquals(true, post("operatorService.json", "{\"operator\":\"restart\",\"id\":\"op-rs\"}").get("data"));
            await(() -> recordsStartedPid("op-rs", dir));
            assertFalse(first.equals(read(dir, "app.pid")));
        } finally {
            post("operatorService.json", "{\"operator\":\"stop\",\"id\":\"op-rs\"}");
        }
    }

    @Test
    void theOverviewDescribesTheSystemThisMachineAndTheDatabases() throws Exception {
        HttpServer nacos = NacosStandIn.start(0);
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        try {
            NacosUtil.publishConfig("weaver.properties", "DEFAULT_GROUP",
                    "weaver.dataMap[primary.domain]=http://oa.local\nspring.datasource.url=jdbc:mysql://127.0.0.1:3307/e10?useSSL=false");
            String machine = machineFor("127.0.0.1");
            registerServer("op-front", machine, "e10-front", "around_server", "/tmp/op-front", 8209);
            registerServer("op-mysql", machine, "mysql", "around_server", "/opt/op-mysql", 3307);

            JSONObject overview = post("getSystemOut.json", "{}").getJSONObject("data");
            assertEquals("http://127.0.0.1:8209", overview.getString("oaOnlineURL"));
            assertEquals("http://oa.local", overview.getString("oaPrivateURL"));
            assertEquals("mysql", overview.getString("dbType"));
            assertTrue(overview.getBooleanValue("dbN"));
            assertEquals("127.0.0.1", overview.getString("e10DBIp"));
            assertEquals("3307", overview.getString("e10DBPort"));
            assertEquals("/opt/op-mysql", overview.getString("e10DBPath"));
            assertEquals("H2", overview.getString("monitorDbType"));
            assertTrue(overview.getString("systemInfo").startsWith("Linux"));
            String prettyName = Files.readAllLines(new File("/etc/os-release").toPath()).stream().filter(line -> line.startsWith("PRETTY_NAME="))
                    .findFirst().get().replace("PRETTY_NAME=", "").replace("\"", "");
            assertEquals(prettyName, overview.getString("systemType"));
        } finally {
            nacos.stop(0);
        }
    }

    @Test
    void theAiSummarisesTheServersThatAreNotNormal() throws Exception {
        registerServer("op-ai", machineFor("127.0.0.1"), "weaver-op-down", "ecology", "/tmp/op-ai", freePort());

        JSONObject summary = post("serverAIResult.json", "{}").getJSONObject("data");
        assertEquals("1", summary.getString("state"));
        assertEquals("AI stand-in answer to: {\"weaver-op-down\":1}", summary.getString("message"));
    }

    @Test
    void noSummaryWhenEveryServerIsNormal() throws Exception {
        HttpServer app = AppServerStandIn.start(0);
        try {
            registerServer("op-ok", machineFor("127.0.0.1"), "weaver-op-up", "ecology", "/tmp/op-ok", app.getAddress().getPort());
            assertEquals("0", post("serverAIResult.json", "{}").getJSONObject("data").getString("state"));
            assertEquals(6, count("select serverstatus from server_info where id = 'op-ok'"));
        } finally {
            app.stop(0);
        }
    }

    @Test
    void inTheNewContainersAServerWithoutPodIsShownOnTheDashboardOnly() throws Exception {
        registerServer("op-k", machineFor("127.0.0.1"), "weaver-op-pod", "E10_MICRO", "/tmp/op-k", 8208);
        SystemSetting.setProperty("kubectl.command", new File("stubs/bin/kubectl").getAbsolutePath());
        SystemSetting.setProperty("k8s.deploy.weaver-op-pod", "1");
        SystemSetting.setProperty("container.deploy.new", "1");
        try {
            String body = "{\"type\":\"E10_MICRO\",\"searchInput\":\"weaver-op-pod\",\"dashboard\":%s}";
            assertEquals(0, post("getServerList.json", String.format(body, false)).getJSONObject("data").getIntValue("serverInfoSize"));
            JSONObject server = post("getServerList.json", String.format(body, true)).getJSONObject("data")
                    .getJSONObject("data").getJSONArray("E10_MICRO").getJSONObject(0);
            assertEquals("未查询到镜像", server.getString("image"));
            assertEquals("检查中", server.getString("containerStatus"));
            assertEquals("weaver-op-pod", server.getJSONObject("machineInfo").getString("ip"));
        } finally {
            SystemSetting.setProperty("container.deploy.new", "0");
            SystemSetting.setProperty("k8s.deploy.weaver-op-pod", "0");
        }
    }
}
