package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.nacos.NacosStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * The whole-system migration pages, through the web port as the admin: the checks and the pack on
 * the old system, and the run from an unpacked pack on the new one (its around services installed
 * by the robot, its Nacos configs pointed at the new addresses and pushed to the Nacos stand-in),
 * each with its progress on the websocket of the page.
 */
class SystemMigrationControlTest extends MonitorTestBase {

    private static final String PAGE = "systemMigration";

    /**
     * The machine id that the migration takes for the monitor's own machine.
     */
    private static final String MASTER_ID = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";

    private static final File MIGRATION = new File(HOME, "migration");

    private static final File MANUAL_ENV = new File(HOME, "ext-config/manualEnv.properties");

    private final List<String> progress = new CopyOnWriteArrayList<>();

    private WebSocket webSocket;

    /**
     * The servers that other tests left registered, set aside while a test here runs.
     */
    private List<String> asideServers;

    /**
     * The machines that other tests left switched on, switched off while a test here runs.
     */
    private List<String> asideMachines;

    private File base;

    private boolean masterAdded;

    @BeforeEach
    void setUp() throws Exception {
        base = Files.createTempDirectory("migration").toFile();
        asideServers = jdbcTemplate.queryForList("select id from server_info where deleted = 0", String.class);
        jdbcTemplate.update("update server_info set deleted = 1 where deleted = 0");
        asideMachines = jdbcTemplate.queryForList("select id from machine_info where enable = 1", String.class);
        jdbcTemplate.update("update machine_info set enable = 0 where enable = 1");
        jdbcTemplate.update("delete from migration_server_message");
        FileUtils.deleteDirectory(MIGRATION);
        webSocket = listen(PAGE, progress);
    }

    @AfterEach
    void tearDown() {
        webSocket.abort();
        jdbcTemplate.update("delete from server_info where id like 'sm-%' or deleted = 0");
        jdbcTemplate.update("delete from machine_info where id like 'sm-%'");
        jdbcTemplate.update("delete from migration_server_message");
        jdbcTemplate.update("delete from server_machine where id like 'sm-%'");
        jdbcTemplate.update("delete from around_server where port like '83__'");
        jdbcTemplate.update("delete from micro_server where server_name = 'weaver-sm-demo'");
        jdbcTemplate.execute("drop table if exists around_server_migration");
        jdbcTemplate.execute("drop table if exists machine_info_migration");
        for (String id : asideServers) {
            jdbcTemplate.update("update server_info set deleted = 0 where id = ?", id);
        }
        for (String id : asideMachines) {
            jdbcTemplate.update("update machine_info set enable = 1 where id = ?", id);
        }
        MANUAL_ENV.delete();
        MigrationService.clearMemoryData();
        if (masterAdded) {
            jdbcTemplate.update("delete from machine_info where id = ?", MASTER_ID);
        }
    }

    /**
     * The monitor's own machine under the migration's id; its ip.
     */
    private String master() {
        if (count("select count(*) from machine_info where id = ?", MASTER_ID) == 0) {
            jdbcTemplate.update("insert into machine_info(id, ip) values(?, 'localhost')", MASTER_ID);
            masterAdded = true;
        }
        return jdbcTemplate.queryForObject("select ip from machine_info where id = ?", String.class, MASTER_ID);
    }

    private JSONObject post(String operation, String body) throws Exception {
        return JSON.parseObject(postJson(operation, body).body());
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The migration switched on for the day given (manualEnv.properties migratonDate).
     */
    private static void switchOn(LocalDate day) throws Exception {
        write(MANUAL_ENV, "migratonDate=" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "\n");
    }

    private void awaitProgress(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (progress.stream().noneMatch(message -> message.contains(line)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(progress.stream().anyMatch(message -> message.contains(line)), progress.toString());
    }

    @Test
    void withoutAPackThePageIsRefused() throws Exception {
        JSONObject answer = post("sm_checkHasMigrationPack.json", "{}");
        assertEquals(false, answer.get("status"), answer.toJSONString());
        assertEquals("未检测到迁移打包记录,不可进入全系统迁移页面", answer.get("msg"));
    }

    @Test
    void aRobotThatDoesNotAnswerStopsThePack() throws Exception {
        switchOn(LocalDate.now());
        registerServer("sm-local", machineFor("127.0.0.1"), "weaver-sm-demo", "E10_MICRO", base.getPath(), 8301);
        jdbcTemplate.update("insert into machine_info(id, ip, enable) values('sm-robot', '192.0.2.10', 1)");

        JSONObject answer = post("sm_envCheckMethod.json", "{}");
        assertEquals(false, answer.get("status"), answer.toJSONString());
        assertEquals("代理节点联通性检测不通过，暂停全系统迁移", answer.get("msg"));
    }

    @Test
    void switchedOnOnAnotherDayThePackIsRefused() throws Exception {
        switchOn(LocalDate.now().minusDays(1));
        registerServer("sm-local", machineFor("127.0.0.1"), "weaver-sm-demo", "E10_MICRO", base.getPath(), 8301);

        JSONObject answer = post("sm_envCheckMethod.json", "{}");
        assertEquals(false, answer.get("status"), answer.toJSONString());
        assertTrue(answer.getString("msg").contains("全系统迁移导出服务功能未开启"), answer.toJSONString());
    }

    @Test
    void thePackHoldsEachRegisteredServiceAndItsConfigs() throws Exception {
        File server = new File(base, "weaver-sm-demo");
        write(new File(server, "conf/server.xml"), "<Server port=\"8105\"/>");
        write(new File(server, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-sm-demo.properties"), "spring.datasource.url=jdbc:mysql://db.old:3306/e10\n");
        String machine = machineFor("127.0.0.1");
        registerServer("sm-demo", machine, "weaver-sm-demo", "E10_MICRO", server.getPath(), 8301);

        JSONObject answer = post("sm_packMigrationZipStart.json", "{\"targetPage\":\"" + PAGE + "\"}");
        assertEquals(true, answer.get("status"), answer.toJSONString());

        awaitProgress("迁移打包完成");
        assertTrue(progress.stream().anyMatch(message -> message.contains("开始打包weaver-sm-demo")), progress.toString());
        String uuid = read(new File(MIGRATION, "uuidFile.txt")).trim();
        try (ZipFile zip = new ZipFile(new File(MIGRATION, uuid + "/weaver-sm-demo.zip"))) {
            // under the folder's own name, as the install unpacks it into the folder above
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().equals("weaver-sm-demo/conf/server.xml")));
        }
        assertEquals("spring.datasource.url=jdbc:mysql://db.old:3306/e10\n",
                read(new File(MIGRATION, uuid + "/nacosData_weaver-sm-demo/weaver-sm-demo.properties")));
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from migration_server_message where serverName = 'weaver-sm-demo'");
        assertEquals(uuid, row.get("migrationUuid"));
        assertEquals("weaver-sm-demo.zip", row.get("sourceFileName"));
        assertEquals("8301", row.get("lastPort"));
        assertEquals(server.getPath(), row.get("lastInstallPath"));
    }

    // job: on a Nacos cluster the pack takes the configs from the Nacos server; while it runs the page is told so, and a restore waits for it
    @Test
    void aPackOnANacosClusterIsToldAsRunningAndHoldsTheConfigs() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer nacos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nacos.createContext("/nacos/v1/cs/configs", exchange -> {
            asked.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"pageItems\":[{\"dataId\":\"weaver.properties\",\"content\":\"a=b\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nacos.setExecutor(Executors.newCachedThreadPool());
        nacos.start();
        try {
            String machine = machineFor("127.0.0.1");
            write(new File(base, "weaver-sm-demo/conf/server.xml"), "<Server port=\"8105\"/>");
            registerServer("sm-demo", machine, "weaver-sm-demo", "E10_MICRO", new File(base, "weaver-sm-demo").getPath(), 8301);
            registerServer("sm-nacos1", machine, "nacos", "around_server", base.getPath(), nacos.getAddress().getPort());
            registerServer("sm-nacos2", machine, "nacos", "around_server", base.getPath(), nacos.getAddress().getPort());

            post("sm_packMigrationZipStart.json", "{\"targetPage\":\"" + PAGE + "\"}");
            await(() -> asked.get() == 1);
            assertEquals(true, post("sm_checkExistMigrationTask.json", "{}").get("data"));
            post("sm_restorePackPrcocess.json", "{}");
            Thread.sleep(1000);
            assertEquals(1, asked.get(), "a second pack started beside the running one");
            answer.countDown();

            await(() -> progress.stream().filter(message -> message.contains("迁移打包完成")).count() == 2);
            String uuid = read(new File(MIGRATION, "uuidFile.txt")).trim();
            assertEquals("a=b", read(new File(MIGRATION, uuid + "/nacosData/weaver.properties")));
            assertEquals(false, post("sm_checkExistMigrationTask.json", "{}").get("data"));
        } finally {
            answer.countDown();
            nacos.stop(0);
        }
    }

    /**
     * An unpacked pack as the new system finds it: the pack's uuid, its Nacos configs (naming the
     * old nginx), its one service, the old nginx kept from the old system, and the around nginx
     * that the task installs on the machine in the folder given.
     */
    private String unpackedPack(String taskId, String machine, File nginx) throws Exception {
        String uuid = "sm-" + System.nanoTime();
        write(new File(MIGRATION, "uuidFile.txt"), uuid);
        write(new File(MIGRATION, uuid + "/nacosData/weaver.properties"), "primary.domain=http://192.0.2.20:80\n");
        write(new File(MIGRATION, uuid + "/nacosData/weaver-sm-demo.properties"), "weaver.sm.callback=http://192.0.2.20:80/api\n");
        jdbcTemplate.update("insert into migration_server_message(taskId, migrationUuid, serverName, sourceFileName, lastIp, lastPort, "
                + "lastInstallPath, deleted) values(?, ?, 'weaver-sm-demo', 'weaver-sm-demo.zip', '192.0.2.20', '8301', '/opt/old/weaver-sm-demo', 0)",
                taskId, uuid);
        jdbcTemplate.execute("create table around_server_migration as select * from around_server where 1 = 0");
        jdbcTemplate.update("insert into around_server_migration(type, ip, port, deleted) values('nginx', '192.0.2.20', '80', 0)");
        jdbcTemplate.execute("create table machine_info_migration as select * from machine_info where 1 = 0");
        jdbcTemplate.update("insert into machine_info_migration(id, ip) values('sm-old', '192.0.2.20')");
        write(new File(nginx, "install.sh"), "echo installed > " + new File(nginx, "installed") + "\n");
        jdbcTemplate.update("insert into server_machine(id, task_id, server_name, server_type, machine_id, server_port, status, install_path) "
                + "values('sm-nginx', ?, 'nginx', 'around_server', ?, '8381', 0, ?)", taskId, machine, nginx.getPath());
        return uuid;
    }

    /**
     * The robot of this machine, registered.
     */
    private String robotMachine() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") > 0);
        return machineFor("127.0.0.1");
    }

    @Test
    void theRunInstallsTheAroundServicesAndPointsTheNacosConfigsAtTheNewNginx() throws Exception {
        HttpServer nacos = NacosStandIn.start(0);
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        try {
            String machine = robotMachine();
            String taskId = "sm-task-" + System.nanoTime();
            for (String node : new String[]{"nacos1", "nacos2"}) {
                jdbcTemplate.update("insert into server_machine(id, task_id, server_name, server_type, machine_id, server_port, status, install_path) "
                        + "values(?, ?, 'nacos', 'around_server', ?, ?, 4, ?)", "sm-" + node, taskId, machine,
                        String.valueOf(nacos.getAddress().getPort()), new File(base, node).getPath());
            }
            File nginx = new File(base, "nginx");
            String uuid = unpackedPack(taskId, machine, nginx);

            JSONObject answer = post("sm_migrationTotalEntry.json", "{\"taskId\":\"" + taskId + "\",\"targetPage\":\"" + PAGE + "\"}");
            assertEquals(true, answer.get("status"), answer.toJSONString());

            awaitProgress("全系统迁移逻辑结束");
            assertEquals("installed\n", read(new File(nginx, "installed")));
            assertEquals(4, count("select status from server_machine where id = 'sm-nginx'"));
            assertEquals(1, count("select count(*) from around_server where type = 'nginx' and ip = '127.0.0.1' and port = '8381'"));
            assertEquals("http://127.0.0.1:8381", NacosUtil.getSingleConfigByDataId("weaver.properties", "primary.domain"));
            assertEquals("http://127.0.0.1:8381/api", NacosUtil.getSingleConfigByDataId("weaver-sm-demo.properties", "weaver.sm.callback"));
            MigrationResult result = MigrationResult.get();
            assertEquals(taskId, result.getTaskId());
            assertEquals(uuid, result.getMigrationUuid());
            assertTrue(result.getAround());
            assertTrue(result.getConfig());
            assertEquals("迁移成功", post("sm_getMigrationStatus.json", "{}").get("data"));
            await(() -> count("select count(*) from migration_server_message where deleted = 0") == 0);
            assertFalse(progress.stream().anyMatch(message -> message.contains("存在源环境的IP")), progress.toString());
            // the installed services are registered on their machine and folder, the two Nacos making it a cluster
            assertEquals(List.of(base + "/nacos1", base + "/nacos2", nginx.getPath()), jdbcTemplate.queryForList(
                    "select server_dir from server_info where deleted = 0 and machine_id = ? order by server_dir", String.class, machine));
        } finally {
            System.clearProperty("nacos.addr");
            nacos.stop(0);
        }
    }

    @Test
    void anAroundServiceThatDoesNotInstallStopsTheRunAndIsToldAsTheStepToRedo() throws Exception {
        jdbcTemplate.update("insert into machine_info(id, ip, enable) values('sm-robot', '192.0.2.10', 1)");
        String taskId = "sm-task-" + System.nanoTime();
        unpackedPack(taskId, "sm-robot", new File(base, "nginx"));

        post("sm_migrationTotalEntry.json", "{\"taskId\":\"" + taskId + "\",\"targetPage\":\"" + PAGE + "\"}");

        awaitProgress("周边服务安装失败");
        await(() -> count("select status from server_machine where id = 'sm-nginx'") == 5);
        assertEquals(taskId, MigrationResult.get().getTaskId());
        assertFalse(MigrationResult.get().getAround());
        assertEquals(1, count("select count(*) from migration_server_message where deleted = 0"));
        assertEquals("继续安装周边服务[nginx]", post("sm_getMigrationStatus.json", "{}").get("data"));
    }

    // fault: without its uuidFile.txt the run finds the pack's front package under the stored uuid
    @Test
    void withoutItsUuidFileTheRunFindsThePackUnderTheStoredUuid() throws Exception {
        jdbcTemplate.update("insert into machine_info(id, ip, enable) values('sm-robot', '192.0.2.10', 1)");
        String taskId = "sm-task-" + System.nanoTime();
        String uuid = unpackedPack(taskId, "sm-robot", new File(base, "nginx"));
        new File(MIGRATION, "uuidFile.txt").delete();
        write(new File(MIGRATION, uuid + "/build.zip"), "front");
        File build = new File(HOME, "ecology/project/build.zip");
        build.delete();

        post("sm_migrationTotalEntry.json", "{\"taskId\":\"" + taskId + "\",\"targetPage\":\"" + PAGE + "\"}");

        awaitProgress("周边服务安装失败");
        assertEquals("front", read(build));
    }

    // fault: an around service whose install script fails is told as failed, not recorded as installed
    @Test
    void anAroundServiceWhoseInstallScriptFailsIsToldAsFailed() throws Exception {
        String taskId = "sm-task-" + System.nanoTime();
        File nginx = new File(base, "nginx");
        unpackedPack(taskId, robotMachine(), nginx);
        write(new File(nginx, "install.sh"), "echo FAILED; exit 1\n");

        post("sm_migrationTotalEntry.json", "{\"taskId\":\"" + taskId + "\",\"targetPage\":\"" + PAGE + "\"}");

        awaitProgress("周边服务安装失败");
        assertEquals(5, count("select status from server_machine where id = 'sm-nginx'"));
        assertEquals(0, count("select count(*) from around_server where port = '8381'"));
    }

    @Test
    void aRetryInstallsTheAroundServicesThatFailedAndGoesOn() throws Exception {
        String machine = robotMachine();
        String taskId = "sm-task-" + System.nanoTime();
        File nginx = new File(base, "nginx");
        unpackedPack(taskId, machine, nginx);
        jdbcTemplate.update("update server_machine set status = 5 where id = 'sm-nginx'");

        post("sm_retryMigrationTotalEntry.json", "{\"taskId\":\"" + taskId + "\",\"targetPage\":\"" + PAGE + "\"}");

        awaitProgress("全系统迁移逻辑结束");
        assertEquals("installed\n", read(new File(nginx, "installed")));
        assertEquals(4, count("select status from server_machine where id = 'sm-nginx'"));
        assertEquals("迁移成功", post("sm_getMigrationStatus.json", "{}").get("data"));
        await(() -> count("select count(*) from migration_server_message where deleted = 0") == 0);
    }

    @Test
    void theServicesOfThePackArePlacedOnTheMachinesChosenAndPlannedAndInstalledAsTheClusterTheOldSystemRan() throws Exception {
        String machine = robotMachine();
        File settings = new File(HOME, "conf/install.properties");
        byte[] before = settings.isFile() ? Files.readAllBytes(settings.toPath()) : null;
        write(settings, (before == null ? "" : new String(before, StandardCharsets.UTF_8) + "\n") + "checkMem=0\n");
        HttpServer nacos = NacosStandIn.start(0);
        String nacosPort = String.valueOf(nacos.getAddress().getPort());
        System.setProperty("nacos.addr", "127.0.0.1:" + nacosPort);
        try {
            String taskId = "sm-task-" + System.nanoTime();
            String uuid = unpackedPack(taskId, machine, new File(base, "nginx"));
            jdbcTemplate.update("insert into micro_server(server_name, product_name, module) values('weaver-sm-demo', 'sm-product', 'sm-module')");

            JSONObject list = post("sm_migrationBindMachineList.json", "{\"taskId\":\"" + taskId + "\"}");
            assertEquals("weaver-sm-demo", list.getJSONObject("data").getJSONArray("content").getJSONObject(0).get("serverName"), list.toJSONString());
            assertEquals("sm-module", list.getJSONObject("data").getJSONArray("content").getJSONObject(0).get("module_name"));
            JSONObject bound = post("sm_bind_machine.json", "{\"taskId\":\"" + taskId + "\",\"machineIds\":[\"" + machine + "\"],"
                    + "\"serverList\":[{\"serverName\":\"weaver-sm-demo\",\"count\":1}]}");
            assertEquals(true, bound.get("status"), bound.toJSONString());
            JSONObject placed = post("sm_migration_bind_machine_query.json", "{\"taskId\":\"" + taskId + "\",\"serverName\":\"weaver-sm-demo\"}")
                    .getJSONArray("data").getJSONObject(0);
            assertEquals(machine, placed.get("machineId"));
            assertEquals("127.0.0.1", placed.get("ip"));
            assertEquals("8301", placed.get("serverPort"));
            File target = new File(base, "new");
            JSONObject folder = post("sm_migration_bind_machine.json", "{\"taskId\":\"" + taskId + "\",\"serverName\":\"weaver-sm-demo\","
                    + "\"machineList\":[{\"machineId\":\"" + machine + "\",\"installPath\":\"" + target + "\"}]}");
            assertEquals(true, folder.get("status"), folder.toJSONString());
            assertEquals(true, post("sm_insertServerMachine.json", "{}").get("data"));
            Map<String, Object> planned = jdbcTemplate.queryForMap("select * from server_machine where task_id = ? and server_name = 'weaver-sm-demo'", taskId);
            assertEquals(machine, planned.get("machine_id"));
            assertEquals("8301", planned.get("server_port"));
            assertEquals(target.getPath(), planned.get("install_path"));
            assertEquals("sm-product", planned.get("product_name"));
            assertEquals(true, post("sm_insertServerMachine.json", "{}").get("data"));

            // the run installs the bound service into its folder, registered once, on the new Nacos with its own RPC port:
            // the old system, cleared from the basic tables, ran two Nacos; the new ones are installed
            jdbcTemplate.execute("create table server_info_migration as select * from server_info where 1 = 0");
            jdbcTemplate.update("insert into server_info_migration(id, server_name, deleted) values('sm-n1', 'nacos', 0), ('sm-n2', 'nacos', 0)");
            jdbcTemplate.update("insert into around_server_migration(type, ip, port, deleted) values('nacos', '192.0.2.20', '23148', 0)");
            jdbcTemplate.update("insert into around_server(type, ip, port, deleted) values('nacos', '127.0.0.1', ?, 0)", nacosPort);
            for (String node : new String[]{"nacos1", "nacos2"}) {
                jdbcTemplate.update("insert into server_machine(id, task_id, server_name, server_type, machine_id, server_port, status, install_path) "
                        + "values(?, ?, 'nacos', 'around_server', ?, ?, 4, ?)", "sm-" + node, taskId, machine, nacosPort, new File(base, node).getPath());
            }
            File old = new File(base, "old/weaver-sm-demo");
            String options = " -Dspring.cloud.nacos.config.server-addr=%s -Ddubbo.protocol.port=%s -Dweaver.framework.registrycenter.rpcport=%2$s -Dweaver.deploy=private\n";
            write(new File(old, "bin/catalina.sh"), "cd /opt/old/weaver-sm-demo\n" + String.format(options, "192.0.2.20:23148", "23111"));
            new ZipFolderService().zipForMigration(old.getPath(), MIGRATION + "/" + uuid + "/weaver-sm-demo.zip", old.getParent());
            post("sm_migrationTotalEntry.json", "{\"taskId\":\"" + taskId + "\",\"targetPage\":\"" + PAGE + "\"}");
            awaitProgress("全系统迁移逻辑结束");
            assertEquals("cd " + target + "/weaver-sm-demo\n" + String.format(options, "127.0.0.1:" + nacosPort, MigrationService.getMaxTomcatPort()),
                    read(new File(target, "weaver-sm-demo/bin/catalina.sh")));
            assertEquals(machine, jdbcTemplate.queryForObject("select machine_id from server_info where deleted = 0 and server_name = 'weaver-sm-demo'"
                    + " and server_dir = ?", String.class, target + "/weaver-sm-demo"));
            // the service bound twice is one instance; the two Nacos of one machine on one port clash
            assertFalse(progress.stream().anyMatch(message -> message.contains("服务weaver-sm-demo的端口")), progress.toString());
            awaitProgress("服务nacos的端口" + nacosPort + "与同一机器上的其他服务重复");
            jdbcTemplate.update("delete from server_machine where task_id = ?", taskId);
        } finally {
            jdbcTemplate.execute("drop table if exists server_info_migration");
            jdbcTemplate.update("delete from around_server where type = 'nacos' and port = ?", nacosPort);
            System.clearProperty("nacos.addr");
            nacos.stop(0);
            if (before == null) {
                settings.delete();
            } else {
                Files.write(settings.toPath(), before);
            }
        }
    }

    @Test
    void aMachineWithoutTheMemoryOfTheServicesIsRefused() throws Exception {
        String machine = robotMachine();
        String taskId = "sm-task-" + System.nanoTime();
        unpackedPack(taskId, machine, new File(base, "nginx"));
        jdbcTemplate.update("insert into micro_server(server_name, init_xmx) values('weaver-sm-demo', 1048576000)");
        post("sm_migrationBindMachineList.json", "{\"taskId\":\"" + taskId + "\"}");

        JSONObject bound = post("sm_bind_machine.json", "{\"taskId\":\"" + taskId + "\",\"machineIds\":[\"" + machine + "\"],"
                + "\"serverList\":[{\"serverName\":\"weaver-sm-demo\",\"count\":1}]}");
        assertEquals(false, bound.get("status"), bound.toJSONString());
        assertTrue(bound.getString("msg").startsWith("内存不足,总共所需内存为1024002G"), bound.toJSONString());
    }

    @Test
    void anInstallFolderThatHoldsAnAroundServiceAlreadyIsRefused() throws Exception {
        String machine = robotMachine();
        new File(base, "redis").mkdirs();

        JSONObject answer = post("sm_checkAroundMsg.json", "{\"aroundServerList\":[{\"installPath\":\"" + base + "\",\"targetMachineId\":\""
                + machine + "\"}]}");
        assertEquals(false, answer.get("status"), answer.toJSONString());
        assertEquals("安装目录" + base + "下已存在redis，请清理后再迁移", answer.get("msg"));
    }

    @Test
    void aroundServicesLeftUninstalledAreToldToThePage() throws Exception {
        String taskId = "sm-task-" + System.nanoTime();
        JSONObject answer = post("sm_checkAroundInstallSuccess.json", "{\"taskId\":\"" + taskId + "\",\"targetPage\":\"" + PAGE + "\"}");
        assertEquals(false, answer.get("data"), answer.toJSONString());
        awaitProgress("失败的周边没有全部处理好");
    }

    @Test
    void theAroundServicesOfThisMachineAreUninstalledWithTheirScripts() throws Exception {
        master();
        File events = new File(base, "events");
        for (String dir : new String[]{"redis20100", "redis20101"}) {
            write(new File(base, dir + "/uninstall_redis.sh"), "echo " + dir + " >> " + events + "\n");
        }
        write(new File(base, "es/uninstall.sh"), "echo es >> " + events + "\n");
        registerServer("sm-redis", MASTER_ID, "redis", "around_server", new File(base, "redis").getPath(), 8391);
        registerServer("sm-es", MASTER_ID, "elasticsearch", "around_server", new File(base, "es").getPath(), 8392);

        assertEquals(true, post("sm_uninstallAround.json", "{}").get("data"));
        List<String> ran = Files.readAllLines(events.toPath());
        assertEquals(3, ran.size(), ran.toString());
        assertTrue(ran.containsAll(List.of("redis20100", "redis20101", "es")), ran.toString());
    }

    @Test
    void theInstallPlanOfThePackTellsWhereEachServiceGoesAndWhichGoHere() throws Exception {
        String masterIp = master();
        jdbcTemplate.update("insert into migration_server_message(taskId, serverName, sourceFileName, deleted) values('sm-task', 'weaver-sm-demo', "
                + "'weaver-sm-demo.zip', 0), ('sm-task', 'weaver-sm-other', 'weaver-sm-other.zip', 0)");
        write(new File(MIGRATION, "E10MicroServer.json"), "[{\"sourceFileName\":\"weaver-sm-demo.zip\",\"installPath\":\"/opt/sm\",\"port\":\"8401\","
                + "\"ip\":\" " + masterIp + " \",\"machinId\":\"" + MASTER_ID + "\"},{\"sourceFileName\":\"weaver-sm-other.zip\",\"installPath\":\"/opt/sm\","
                + "\"port\":\"8402\",\"ip\":\"192.0.2.30\",\"machinId\":\"sm-other\"}]");

        assertEquals(true, post("sm_initE10MicroConfig.json", "{}").get("data"));
        Map<String, Object> here = jdbcTemplate.queryForMap("select * from migration_server_message where serverName = 'weaver-sm-demo'");
        assertEquals("1", here.get("isMaster"));
        assertEquals("/opt/sm", here.get("installPath"));
        assertEquals("8401", here.get("port"));
        assertEquals(MASTER_ID, here.get("machineId"));
        Map<String, Object> there = jdbcTemplate.queryForMap("select * from migration_server_message where serverName = 'weaver-sm-other'");
        assertEquals("0", there.get("isMaster"));
        assertEquals("192.0.2.30", there.get("ip"));
    }

    @Test
    void theNewSystemTakesTheMigrationOnlyWithItsOwnServersCleared() throws Exception {
        List<String> installed = jdbcTemplate.queryForList("select id from server_machine where enable = 1", String.class);
        List<String> registered = jdbcTemplate.queryForList("select id from server_info where enable = 1", String.class);
        jdbcTemplate.update("update server_machine set enable = 0 where enable = 1");
        jdbcTemplate.update("update server_info set enable = 0 where enable = 1");
        try {
            jdbcTemplate.execute("create table server_info_migration as select * from server_info where 1 = 0");
            jdbcTemplate.update("insert into server_info_migration(id, server_name, enable) values('sm-old', 'weaver-sm-demo', 1)");

            assertEquals(true, post("sm_checkMigrationData.json", "{}").get("data"));
            registerServer("sm-new", machineFor("127.0.0.1"), "weaver-sm-demo", "E10_MICRO", base.getPath(), 8301);
            assertEquals(false, post("sm_checkMigrationData.json", "{}").get("data"));
        } finally {
            jdbcTemplate.execute("drop table if exists server_info_migration");
            for (String id : installed) {
                jdbcTemplate.update("update server_machine set enable = 1 where id = ?", id);
            }
            for (String id : registered) {
                jdbcTemplate.update("update server_info set enable = 1 where id = ?", id);
            }
        }
    }
}
