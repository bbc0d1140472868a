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
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.nacos.NacosStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * The resource center, through the web port as the logged-in admin: machines and servers,
 * batch creation, database creation, servers' start and stop, and the migration wizard on this
 * machine (small hand-made server folders).
 */
class ResourceCenterControlTest extends MonitorTestBase {

    private File base;

    @BeforeEach
    void folder() throws Exception {
        base = Files.createTempDirectory("rc").toFile();
    }

    @AfterEach
    void clean() throws Exception {
        jdbcTemplate.update("delete from server_info where id like 'rc-%' or server_dir like ?", base.getPath() + "%");
        jdbcTemplate.update("delete from machine_info where ip like '127.0.0.2%'");
        jdbcTemplate.update("delete from rc_batch_server");
        jdbcTemplate.update("delete from rc_migration_server");
        jdbcTemplate.update("delete from rc_migration_machine");
        jdbcTemplate.update("delete from rc_migration_task");
        SystemSetting.setProperty("tomcat.deploy", "0");
        FileUtils.deleteQuietly(base);
    }

    private JSONObject post(String operation, String body) throws Exception {
        return JSON.parseObject(postJson(operation, body).body());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A server folder with an install.conf holding its port, registered on this machine.
     */
    private File server(String id, String name, String type, int port) throws Exception {
        File dir = new File(base, id);
        FileUtils.writeStringToFile(new File(dir, "install.conf"), "xmx=512\nport=" + port + "\n", StandardCharsets.UTF_8);
        registerServer(id, machineFor("127.0.0.1"), name, type, dir.getPath(), port);
        return dir;
    }

    @Test
    void theOverviewListsAndSearchesTheMachinesAndServers() throws Exception {
        server("rc-a", "weaver-rc-alpha", "E10_MICRO", freePort());
        JSONObject init = post("rc_init.json", "{}").getJSONObject("data");
        assertTrue(init.getJSONObject("localMachine").getString("ip").startsWith("127."));

        post("rc_createServer.json", "{\"ip\":\"127.0.0.1\",\"serverName\":\"weaver-rc-beta\",\"serverType\":\"E10_MICRO\",\"installPath\":\""
                + new File(base, "beta").getPath() + "\",\"serverPort\":\"" + freePort() + "\"}");
        JSONArray machines = post("rc_init.json", "{}").getJSONObject("data").getJSONArray("machines");
        assertTrue(machines.toJSONString().contains("weaver-rc-beta"), "the overview is made anew after a creation");

        JSONObject count = post("rc_serverCount.json", "{}").getJSONObject("data");
        assertEquals(count.getIntValue("serverCount"), count.getJSONObject("typeCount").values().stream().mapToInt(v -> (Integer) v).sum());
        assertEquals("127.0.0.1", post("rc_searchMachine.json", "{\"searchInput\":\"127.0.0.1\"}").getJSONArray("data").getJSONObject(0).getString("IP"));
        assertTrue(post("rc_list.json", "{\"pageSize\":100}").getJSONObject("data").toJSONString().contains("weaver-rc-alpha"));
        JSONArray found = post("rc_searchServer.json", "{\"searchInput\":\"weaver-rc-al\",\"type\":\"E10_MICRO\"}").getJSONArray("data");
        assertEquals(1, found.size());
        assertEquals(0, post("rc_searchServer.json", "{\"searchInput\":\"weaver-rc-al\",\"type\":\"around_server\"}").getJSONArray("data").size());
    }

    // job: the monitor's own machine is registered under the id that the migration knows it by
    @Test
    void aServerCreatedOnThisMachineRegistersItUnderTheMigrationsMasterId() throws Exception {
        jdbcTemplate.update("update machine_info set id = 'rc-master-aside' where id = ?", MachineInfoManager.MASTER_MACHINE_ID);
        try {
            post("rc_createServer.json", "{\"ip\":\"127.0.0.24\",\"serverName\":\"weaver-rc-gamma\",\"serverType\":\"E10_MICRO\",\"installPath\":\""
                    + new File(base, "gamma").getPath() + "\",\"serverPort\":\"" + freePort() + "\"}");
            assertEquals("127.0.0.24", jdbcTemplate.queryForObject("select ip from machine_info where id = ?", String.class,
                    MachineInfoManager.MASTER_MACHINE_ID));
        } finally {
            jdbcTemplate.update("delete from machine_info where ip = '127.0.0.24'");
            jdbcTemplate.update("update machine_info set id = ? where id = 'rc-master-aside'", MachineInfoManager.MASTER_MACHINE_ID);
        }
    }

    private HttpResponse<String> upload(String name, String text) throws Exception {
        String boundary = "rc-boundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + text + "\r\n--" + boundary + "--\r\n";
        String login = Base64.getEncoder().encodeToString(("admin:" + ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/rc_uploadBatchServer.json"))
                .header("Authorization", "Basic " + login).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aRequestWithARequiredFieldMissingIsAnsweredWithTheFailure() throws Exception {
        for (String operation : new String[]{"rc_deleteBatchServer.json", "rc_startApp.json", "rc_stopApp.json"}) {
            JSONObject data = post(operation, "{}").getJSONObject("data");
            assertEquals(false, data.get("status"), operation + " " + data);
            assertEquals("未传入正确参数", data.get("msg"));
        }
    }

    @Test
    void anUploadedBatchIsReportedAndCreated() throws Exception {
        int port = freePort();
        String csv = "ip,server name,type,folder,port\n"
                + "127.0.0.1,weaver-rc-one," + "E10_MICRO," + new File(base, "one").getPath() + "," + port + "\n"
                + "127.0.0.1,weaver-rc-two," + "E10_MICRO," + new File(base, "two").getPath() + "," + port + "\n"
                + "127.0.0.29,weaver-rc-far,E10_MICRO," + new File(base, "far").getPath() + "," + freePort() + "\n";
        assertEquals("上传成功", JSON.parseObject(upload("batch.csv", csv).body()).getString("data"));

        JSONObject report = post("rc_batchReportServer.json", "{}").getJSONObject("data");
        assertEquals("上报成功", report.getString("127.0.0.1"));

        JSONArray created = post("rc_createBatchServer.json", "{}").getJSONArray("data");
        assertEquals(3, created.size());
        JSONObject two = created.stream().map(JSONObject.class::cast).filter(r -> "weaver-rc-two".equals(r.getString("SERVER_NAME"))).findFirst().get();
        assertEquals(2, two.getIntValue("STATUS"), "the second server on one port is refused");
        assertTrue(two.getString("MSG").contains("weaver-rc-one"));
        assertTrue(new File(base, "one").isDirectory());
        assertEquals(1, count("select count(*) from server_info where server_name = 'weaver-rc-one' and deleted = 0"));

        String id = created.getJSONObject(0).getString("ID");
        assertEquals(1, post("rc_deleteBatchServer.json", "{\"ids\":[\"" + id + "\"]}").getIntValue("data"));
    }

    @Test
    void aBatchWithABadLineIsRefusedWithItsLine() throws Exception {
        JSONObject answer = JSON.parseObject(upload("batch.csv", "127.0.0.1,weaver-rc-one,E10_MICRO\n").body());
        assertFalse(answer.getBooleanValue("status"));
        assertTrue(answer.getString("msg").startsWith("第1行"));
        assertEquals(0, count("select count(*) from rc_batch_server"));
    }

    @Test
    void aServerIsNotCreatedOnATakenPortNorInAnExistingFolderNorOnAMachineWithoutRobot() throws Exception {
        int port = freePort();
        server("rc-a", "weaver-rc-alpha", "E10_MICRO", port);
        String body = "{\"ip\":\"127.0.0.1\",\"serverName\":\"weaver-rc-beta\",\"installPath\":\"%s\",\"serverPort\":\"%s\"}";
        JSONObject taken = post("rc_createServerCheck.json", String.format(body, new File(base, "beta").getPath(), port)).getJSONObject("data");
        assertFalse(taken.getBooleanValue("status"));
        assertEquals("端口" + port + "已被服务weaver-rc-alpha占用", taken.getString("msg"));

        JSONObject exists = post("rc_createServerCheck.json", String.format(body, base.getPath(), freePort())).getJSONObject("data");
        assertEquals("安装目录已存在: " + base.getPath(), exists.getString("msg"));

        JSONObject far = post("rc_createWindowsServer.json", "{\"ip\":\"10.255.255.1\"}").getJSONObject("data");
        assertEquals("执行机未注册: 10.255.255.1", far.getString("msg"));
        assertTrue(post("rc_createServerCheck.json", String.format(body, new File(base, "beta").getPath(), freePort()))
                .getJSONObject("data").getBooleanValue("status"));
    }

    /**
     * Creates an E10_MICRO server of that name on this machine, in the folder of that name; answers its id.
     */
    private String create(String name) throws Exception {
        return post("rc_createServer.json", "{\"ip\":\"127.0.0.1\",\"serverName\":\"" + name + "\",\"serverType\":\"E10_MICRO\",\"installPath\":\""
                + new File(base, name).getPath() + "\",\"serverPort\":\"" + freePort() + "\"}").getJSONObject("data").getString("data");
    }

    @Test
    void theDetailOfACreatedServerHoldsTheDatabaseOfItsNacosConfig() throws Exception {
        HttpServer nacos = NacosStandIn.start(0);
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        jdbcTemplate.update("merge into up_micro_server(server_name, data_id) key(server_name) values('weaver-rc-db', 'weaver-rc-db.properties')");
        try {
            NacosUtil.publishConfig("weaver-rc-db.properties", "DEFAULT_GROUP", "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/rc\n");
            JSONObject detail = post("getServerDetailById.json", "{\"serverId\":\"" + create("weaver-rc-db") + "\"}").getJSONObject("data");
            assertEquals("jdbc:mysql://127.0.0.1:3306/rc", detail.getString("dbUrl"));
        } finally {
            nacos.stop(0);
            System.clearProperty("nacos.addr");
            jdbcTemplate.update("delete from up_micro_server where server_name = 'weaver-rc-db'");
        }
    }

    @Test
    void theLibrariesOfACreatedServerAreTheJarsOfItsWebapp() throws Exception {
        String id = create("weaver-rc-lib");
        write(base, "weaver-rc-lib/webapps/ROOT/WEB-INF/lib/rc.jar", "jar");
        JSONArray libraries = post("getServerLibrariesById.json", "{\"serverId\":\"" + id + "\"}").getJSONArray("data");
        assertEquals("rc.jar", libraries.getJSONObject(0).getJSONArray("libFiles").getJSONObject(0).getString("jarName"));
    }

    @Test
    void aDatabaseIsCreatedOnARegisteredMysqlServerWithItsPassword() throws Exception {
        try (Connection mysql = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", DB_USER, DB_PASSWORD)) {
            mysql.createStatement().execute("drop database if exists rcmysql");
            registerServer("rc-mysql", machineFor("127.0.0.1"), "mysql", "around_server", base.getPath(), 3306);
            String request = "{\"serverId\":\"rc-mysql\",\"dbName\":\"rcmysql\",\"dbUser\":\"" + DB_USER + "\",\"dbPassword\":\"%s\"}";
            JSONObject refused = post("rc_createDb.json", String.format(request, "wrong")).getJSONObject("data");
            assertTrue(refused.getString("msg").startsWith("创建数据库失败"), refused.toJSONString());
            assertTrue(post("rc_createDb.json", String.format(request, DB_PASSWORD)).getJSONObject("data").getBooleanValue("status"));
            assertTrue(mysql.createStatement().executeQuery("show databases like 'rcmysql'").next());
        }
    }

    @Test
    void aLoggedOutMachineIsDisabledWithItsServers() throws Exception {
        String machine = machineFor("127.0.0.23");
        registerServer("rc-l", machine, "weaver-rc-l", "E10_MICRO", base.getPath(), freePort());
        assertEquals(1, post("rc_logoutServer.json", "{\"machineId\":\"" + machine + "\"}").getJSONObject("data").getIntValue("data"));
        assertEquals(0, count("select enable from machine_info where id = ?", machine));
        assertEquals(1, count("select deleted from server_info where id = 'rc-l'"));
        assertFalse(post("rc_logoutServer.json", "{\"machineId\":\"rc-none\"}").getJSONObject("data").getBooleanValue("status"));
    }

    @Test
    void aDatabaseIsCreatedOnARegisteredDatabaseServerAndRefusedOnAnUnreachableOne() throws Exception {
        Server h2 = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", base.getPath()).start();
        try {
            registerServer("rc-h2", machineFor("127.0.0.1"), "h2", "around_server", base.getPath(), h2.getPort());
            assertEquals(1, post("rc_searchDb.json", "{\"searchInput\":\"" + h2.getPort() + "\"}").getJSONArray("data").size());
            JSONObject created = post("rc_createDb.json", "{\"serverId\":\"rc-h2\",\"dbName\":\"rcdb\",\"dbUser\":\"sa\",\"dbPassword\":\"\"}")
                    .getJSONObject("data");
            assertTrue(created.getBooleanValue("status"));
            assertTrue(new File(base, "rcdb.mv.db").isFile());
        } finally {
            h2.stop();
        }
        registerServer("rc-down", machineFor("127.0.0.1"), "h2", "around_server", base.getPath(), freePort());
        JSONObject refused = post("rc_createDb.json", "{\"serverId\":\"rc-down\",\"dbName\":\"rcdb\",\"dbUser\":\"sa\",\"dbPassword\":\"\"}")
                .getJSONObject("data");
        assertFalse(refused.getBooleanValue("status"));
        assertTrue(refused.getString("msg").startsWith("创建数据库失败"));
        assertTrue(post("rc_createDb.json", "{\"serverId\":\"rc-down\",\"dbName\":\"rc;drop\"}").getJSONObject("data").getString("msg")
                .startsWith("数据库名只能"));
    }

    @Test
    void anAppIsStartedStoppedAndCheckedByItsScripts() throws Exception {
        File dir = server("rc-app", "weaver-rc-app", "E10_MICRO", freePort());
        FileUtils.writeStringToFile(new File(dir, "start.sh"), "touch started", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "stop.sh"), "touch stopped", StandardCharsets.UTF_8);
        JSONObject started = post("rc_startApp.json", "{\"serverId\":\"rc-app,rc-none\"}").getJSONObject("data");
        assertEquals(true, started.get("rc-app"));
        assertTrue(started.get("rc-none") instanceof String, "an unknown server is told apart");
        await(() -> new File(dir, "started").exists());
        post("rc_stopApp.json", "{\"serverIds\":\"rc-app\"}");
        await(() -> new File(dir, "stopped").exists());

        jdbcTemplate.update("update server_info set serverstatus = 6 where id = 'rc-app'");
        post("rc_checkAppStatus.json", "{\"serverIds\":\"rc-app\",\"targetPage\":\"rc\"}");
        assertEquals(1, count("select serverstatus from server_info where id = 'rc-app'"), "nothing listens on its port");
    }

    private final List<String> progress = new CopyOnWriteArrayList<>();

    @Test
    void aTomcatNodeIsCopiedThroughTheWizardOnThisMachine() throws Exception {
        SystemSetting.setProperty("tomcat.deploy", "1");
        String machine = machineFor("127.0.0.1");
        int port = freePort();
        File source = server("rc-t", "weaver-rc-tomcat", "E10_MICRO", port);
        FileUtils.writeStringToFile(new File(source, "conf/server.xml"), "<Connector port=\"" + port + "\"/>", StandardCharsets.UTF_8);
        WebSocket socket = listen("rcMigration", progress);

        String taskId = post("rc_migrationCreateTask.json", "{\"sourceMachineId\":\"" + machine + "\"}").getString("data");
        JSONObject again = post("rc_migrationCreateTask.json", "{\"sourceMachineId\":\"" + machine + "\"}");
        assertFalse(again.getBooleanValue("status"), "one task at a time");
        assertTrue(post("rc_migrationgetAllServices.json", "{\"taskId\":\"" + taskId + "\"}").getJSONArray("data").toJSONString().contains("rc-t"));
        assertTrue(post("rc_migrationNodeNext.json", "{\"taskId\":\"" + taskId + "\",\"serverIds\":[\"rc-t\"]}").getBooleanValue("status"));
        JSONObject bind = post("rc_migration_bind_machine_list.json", "{\"taskId\":\"" + taskId + "\"}");
        assertTrue(bind.getJSONArray("data").toJSONString().contains(machine));
        File target = new File(base, "target");
        assertTrue(post("rc_migration_saveInstallPath.json", "{\"taskId\":\"" + taskId + "\",\"machines\":[{\"machineId\":\"" + machine
                + "\",\"installPath\":\"" + target.getPath() + "\"}]}").getBooleanValue("status"));
        JSONObject distributed = post("rc_migration_distributeMachine.json", "{\"taskId\":\"" + taskId + "\",\"serverId\":\"rc-t\",\"machineId\":\""
                + machine + "\"}").getJSONObject("data");
        assertTrue(Integer.parseInt(distributed.getString("TARGET_PORT")) > port, "the source's own port is taken");
        int newPort = freePort();
        assertFalse(post("rc_migrationModifyConfigByPage.json", "{\"id\":\"rc-t\",\"serverPort\":\"" + port + "\",\"taskId\":\"" + taskId + "\"}")
                .getBooleanValue("data"));
        assertTrue(post("rc_migrationModifyConfigByPage.json", "{\"id\":\"rc-t\",\"serverPort\":\"" + newPort + "\",\"taskId\":\"" + taskId + "\"}")
                .getBooleanValue("data"));
        assertTrue(post("rc_migration_envCheck.json", "{\"taskId\":\"" + taskId + "\"}").getBooleanValue("status"));

        JSONObject start = post("rc_migration_start.json", "{\"taskId\":\"" + taskId + "\",\"targetPage\":\"rcMigration\"}").getJSONObject("data");
        assertTrue(start.getBooleanValue("status"));
        await(() -> count("select status from rc_migration_task where id = ?", taskId) == 2);
        File copy = new File(target, "weaver-rc-tomcat");
        assertTrue(FileUtils.readFileToString(new File(copy, "install.conf"), StandardCharsets.UTF_8).contains("port=" + newPort + "\n"));
        assertEquals("<Connector port=\"" + newPort + "\"/>", FileUtils.readFileToString(new File(copy, "conf/server.xml"), StandardCharsets.UTF_8));
        assertEquals(1, count("select count(*) from server_info where server_dir = ? and serverport = ? and deleted = 0", copy.getPath(),
                String.valueOf(newPort)));
        assertEquals(0, count("select deleted from server_info where id = 'rc-t'"), "a copy keeps its source");
        await(() -> progress.stream().anyMatch(message -> message.contains("迁移结束")));
        socket.abort();

        assertEquals(1, post("rc_migration_clearTask.json", "{}").getIntValue("status"));
        assertEquals(0, count("select count(*) from rc_migration_task"));
    }

    @Test
    void theMicroServicesAreMovedAndTheMigrationRefusedUntilTheEnvironmentPasses() throws Exception {
        String machine = machineFor("127.0.0.1");
        server("rc-m", "weaver-rc-micro", "E10_MICRO", freePort());
        String taskId = post("rc_migrationCreateTask_new.json", "{}").getString("data");
        post("rc_migrationNodeNext_new.json", "{\"taskId\":\"" + taskId + "\",\"serverIds\":[\"rc-m\"]}");
        JSONObject unbound = post("rc_migration_start_new.json", "{\"taskId\":\"" + taskId + "\"}").getJSONObject("data");
        assertFalse(unbound.getBooleanValue("status"));
        assertEquals("未分配服务器", unbound.getJSONArray("data").getJSONObject(0).getString("msg"));
        assertEquals(0, post("rc_migration_autoDistribute_next_new.json", "{\"taskId\":\"" + taskId + "\"}").getIntValue("status"),
                "no machine is bound yet");

        File target = new File(base, "moved");
        new File(target, "weaver-rc-micro").mkdirs();
        post("rc_migration_saveInstallPath_new.json", "{\"taskId\":\"" + taskId + "\",\"machines\":[{\"machineId\":\"" + machine
                + "\",\"installPath\":\"" + target.getPath() + "\"}]}");
        assertEquals(1, post("rc_migration_autoDistribute_next_new.json", "{\"taskId\":\"" + taskId + "\"}").getIntValue("status"));
        JSONObject check = post("rc_migration_envCheck_new.json", "{\"taskId\":\"" + taskId + "\"}");
        assertTrue(check.getJSONArray("data").getJSONObject(0).getString("msg").startsWith("目标目录已存在"));

        FileUtils.deleteDirectory(new File(target, "weaver-rc-micro"));
        assertTrue(post("rc_migration_start_new.json", "{\"taskId\":\"" + taskId + "\"}").getJSONObject("data").getBooleanValue("status"));
        await(() -> count("select status from rc_migration_task where id = ?", taskId) == 2);
        assertEquals(1, count("select deleted from server_info where id = 'rc-m'"), "a move deletes its source");
        assertTrue(new File(target, "weaver-rc-micro/install.conf").isFile());
        assertEquals(1, post("rc_migration_clearTask_new.json", "{}").getIntValue("status"));
    }

    @Test
    void oneMicroServiceIsMovedAtOnceOnlyToAFreePort() throws Exception {
        String machine = machineFor("127.0.0.1");
        int port = freePort();
        server("rc-o", "weaver-rc-once", "E10_MICRO", port);
        String body = "{\"serverId\":\"rc-o\",\"targetMachineId\":\"" + machine + "\",\"targetPath\":\"" + new File(base, "once").getPath()
                + "\",\"targetPort\":%s}";
        assertEquals(-2, post("rc_migrationMicroServer.json", String.format(body, port)).getIntValue("code"));
        assertEquals(0, count("select deleted from server_info where id = 'rc-o'"));
        assertEquals(0, post("rc_migrationMicroServer.json", String.format(body, freePort())).getIntValue("code"));
        assertEquals(1, count("select deleted from server_info where id = 'rc-o'"));
    }

    @Test
    void aSettingIsWrittenIntoTheServersInstallConf() throws Exception {
        File dir = server("rc-c", "weaver-rc-conf", "E10_MICRO", freePort());
        server("rc-d", "weaver-rc-conf", "E10_MICRO", freePort());
        JSONObject nodes = post("getServerNode.json", "{}").getJSONObject("data");
        assertEquals(2, nodes.getJSONArray("weaver-rc-conf").size());
        JSONObject result = post("batchConfigAdd.json", "{\"serverIds\":[\"rc-c\",\"rc-none\"],\"configKey\":\"XMX\",\"configValue\":\"1024\"}")
                .getJSONObject("data");
        assertEquals(true, result.get("rc-c"));
        assertEquals("没有这个服务", result.get("rc-none"));
        assertTrue(FileUtils.readFileToString(new File(dir, "install.conf"), StandardCharsets.UTF_8).startsWith("XMX=1024\nport="));
    }
}
