package weaver.monitor.rule.api.Util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.nacos.NacosStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleStandAloneChangeIpService;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * The whole-system migration IDs of acquireAllServiceAPI.json, through the web port.
 */
class MonitorMsgFroAPIMigrationTest extends MonitorTestBase {

    private static final String[] BASIC_TABLES = {"machine_info", "server_machine", "monitoragent", "server_info", "around_server",
            "server_manager_log", "dbSetting", "mysqlSeting", "redisSeting"};

    private static HttpServer nacos;

    @BeforeAll
    static void startNacos() throws Exception {
        nacos = NacosStandIn.start(0);
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
    }

    @AfterAll
    static void stopNacos() {
        nacos.stop(0);
        System.clearProperty("nacos.addr");
    }

    @AfterEach
    void clean() throws Exception {
        for (String table : BASIC_TABLES) {
            if (count("select count(*) from information_schema.tables where lower(table_name) = lower(?)", table + "_migration") > 0) {
                jdbcTemplate.execute("delete from " + table);
                jdbcTemplate.execute("insert into " + table + " select * from " + table + "_migration");
                jdbcTemplate.execute("drop table " + table + "_migration");
            }
        }
        jdbcTemplate.update("delete from server_info where id like 'mg-%'");
        jdbcTemplate.update("delete from around_server where ip in ('10.1.2.3', '127.0.0.1')");
        jdbcTemplate.update("delete from connection_db where id like 'mg-%'");
        jdbcTemplate.update("delete from migration_server_message where taskId = 't-mig'");
        jdbcTemplate.update("delete from server_machine where id like 'mg-%'");
        jdbcTemplate.update("delete from rc_migration_task where id like 'mg-%'");
        jdbcTemplate.update("update machine_info set id = ? where id = 'mg-aside'", MachineInfoManager.MASTER_MACHINE_ID);
        jdbcTemplate.update("update monitoragent set machine_id = ? where machine_id = 'mg-aside'", MachineInfoManager.MASTER_MACHINE_ID);
        FileUtils.deleteDirectory(new File(HOME, "migration"));
        FileUtils.deleteDirectory(new File(HOME, "bakDbIp"));
    }

    private JSONObject post(String body) throws Exception {
        return JSON.parseObject(postJson("acquireAllServiceAPI.json", body).body());
    }

    /**
     * A server on this machine in a folder of its own; answers the folder.
     */
    private File server(String id, String name) throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        registerServer(id, machineFor("127.0.0.1"), name, "E10_MICRO", dir.getPath(), 8080);
        return dir;
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    private static Properties properties(String content) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(content));
        return properties;
    }

    private void cluster() throws Exception {
        registerServer("mg-nacos1", machineFor("127.0.0.1"), "nacos", "around_server", "/tmp/nacos1", 8848);
        registerServer("mg-nacos2", machineFor("127.0.0.1"), "nacos", "around_server", "/tmp/nacos2", 8849);
    }

    /**
     * The old environment's nginx (10.1.2.3:80) and the new one's around services.
     */
    private void arounds() {
        jdbcTemplate.execute("create table if not exists around_server_migration as select * from around_server where 1 = 0");
        jdbcTemplate.update("insert into around_server_migration(type, ip, port, deleted) values('nginx', '10.1.2.3', '80', 0)");
        jdbcTemplate.update("insert into around_server(type, ip, port, deleted) values('nginx', '127.0.0.1', '8088', 0)");
        jdbcTemplate.update("insert into around_server(type, ip, port, password, deleted) values('redis', '127.0.0.1', '6379', 'rp', 0)");
    }

    private File nacosData() {
        return new File(HOME, "migration/u-1/nacosData");
    }

    // job: clearBasicTableForAllSystemMigration keeps the basic tables in *_migration and empties them
    @Test
    void clearBasicTableKeepsAndEmptiesTheBasicTables() throws Exception {
        jdbcTemplate.update("insert into around_server(type, ip, port, deleted) values('nginx', '10.1.2.3', '80', 0)");
        JSONObject answer = post("{\"ID\":\"clearBasicTableForAllSystemMigration\"}");
        assertEquals("备份清理基础表数据完成，请重启运维平台", answer.get("data"), answer.toJSONString());
        assertEquals(0, count("select count(*) from around_server"));
        assertEquals(1, count("select count(*) from around_server_migration where ip = '10.1.2.3'"));
        assertEquals(0, count("select count(*) from server_info"));
    }

    // branch: an environment that was migrated already is not cleared again
    @Test
    void clearBasicTableRefusesAMigratedEnvironment() throws Exception {
        jdbcTemplate.execute("create table server_info_migration as select * from server_info");
        jdbcTemplate.update("insert into around_server(type, ip, port, deleted) values('nginx', '10.1.2.3', '80', 0)");
        JSONObject answer = post("{\"ID\":\"clearBasicTableForAllSystemMigration\"}");
        assertEquals("查询到该环境已经是迁移过的环境，停止清理基础表数据", answer.get("msg"), answer.toJSONString());
        assertEquals(1, count("select count(*) from around_server where ip = '10.1.2.3'"));
    }

    // job: continueMigration redoes the config stage: the monolith's configs get the new nginx and its own address
    @Test
    void continueMigrationRewritesTheMonolithsConfigs() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        File config = new File(server("mg-e10", "E10"), SingleStandAloneChangeIpService.CONFIG_CENTER);
        write(config, "weaver.properties", "primary.domain=http://10.1.2.3:80\n");
        arounds();
        write(new File(HOME, "migration"), "MigrationResult.txt",
                "{\"taskId\":\"t-mig\",\"migrationUuid\":\"u-1\",\"around\":true,\"server\":true,\"config\":false,\"docker\":true,\"makeimage\":true}");
        jdbcTemplate.update("insert into migration_server_message(taskId, migrationUuid, serverName, dbId, deleted) values('t-mig', 'u-1', 'E10', 'db-1', 0)");
        jdbcTemplate.update("insert into server_machine(id, task_id, server_name, server_type, deleted) values('mg-sm', 't-mig', 'E10', 'E10_MICRO', 0)");

        JSONObject answer = post("{\"ID\":\"continueMigration\"}");
        assertEquals("继续迁移中，请查看迁移日志", answer.get("data"), answer.toJSONString());
        Properties weaver = properties(read(new File(config, "weaver.properties")));
        assertEquals("http://127.0.0.1:8088", weaver.getProperty("primary.domain"));
        assertEquals("127.0.0.1", weaver.getProperty("weaver.deploy.server.host"));
        assertTrue(JSON.parseObject(read(new File(HOME, "migration/MigrationResult.txt"))).getBooleanValue("config"));
        assertEquals("db-1", jdbcTemplate.queryForObject("select db_id from server_machine where id = 'mg-sm'", String.class));
        assertEquals(1, count("select count(*) from migration_server_message where taskId = 't-mig' and deleted = 1"));
    }

    // branch: with a Nacos cluster that answers, the config stage rewrites the packed configs and pushes them
    @Test
    void continueMigrationPushesTheConfigsToTheNacosCluster() throws Exception {
        cluster();
        arounds();
        jdbcTemplate.update("insert into server_machine(id, task_id, server_name, server_type, machine_id, server_port, status, deleted) "
                + "values('mg-nacos', 't-mig', 'nacos', 'around_server', ?, ?, 4, 0)", machineFor("127.0.0.1"), String.valueOf(nacos.getAddress().getPort()));
        write(new File(HOME, "migration"), "MigrationResult.txt",
                "{\"taskId\":\"t-mig\",\"migrationUuid\":\"u-1\",\"around\":true,\"server\":true,\"config\":false,\"docker\":true,\"makeimage\":true}");
        File weaver = write(nacosData(), "weaver-demo-service.properties", "primary.domain=http://10.1.2.3:80\n");
        assertEquals("继续迁移中，请查看迁移日志", post("{\"ID\":\"continueMigration\"}").get("data"));
        assertEquals("http://127.0.0.1:8088", properties(read(weaver)).getProperty("primary.domain"));
        assertEquals("http://127.0.0.1:8088",
                properties(NacosUtil.getConfig("weaver-demo-service.properties", "DEFAULT_GROUP")).getProperty("primary.domain"));
        assertTrue(JSON.parseObject(read(new File(HOME, "migration/MigrationResult.txt"))).getBooleanValue("config"));
    }

    // job: fixNacosProperties points the packed configs at the new around services and pushes them to Nacos
    @Test
    void fixNacosPropertiesRewritesAndPushesTheConfigs() throws Exception {
        cluster();
        arounds();
        write(nacosData(), "weaver.properties", "primary.domain=http://10.1.2.3:80\nlink=http://10.1.2.3:80/x\n");
        write(nacosData(), "weaver-cache.properties", "weaver.cache.layering-cache.redis.host=10.1.2.5\n"
                + "weaver.cache.layering-cache.redis.port=6380\nweaver.cache.layering-cache.redis.password=old\n");
        File route = write(nacosData(), "weaver-common-serviceroute.properties", "route=1\n");
        File cas = write(nacosData(), "weaver-common-cas-core.properties", "weaver.cas.client.host.url=http://10.1.2.3:80\n");

        JSONObject answer = post("{\"ID\":\"fixNacosProperties\",\"sourceStr\":\"a\",\"targetStr\":\"b\",\"migrationUuid\":\"u-1\"}");
        assertEquals(true, answer.get("data"), answer.toJSONString());
        Properties weaver = properties(read(new File(nacosData(), "weaver.properties")));
        assertEquals("http://127.0.0.1:8088", weaver.getProperty("primary.domain"));
        assertEquals("http://127.0.0.1:8088/x", weaver.getProperty("link"));
        Properties cache = properties(read(new File(nacosData(), "weaver-cache.properties")));
        assertEquals("127.0.0.1", cache.getProperty("weaver.cache.layering-cache.redis.host"));
        assertEquals("6379", cache.getProperty("weaver.cache.layering-cache.redis.port"));
        assertEquals("rp", cache.getProperty("weaver.cache.layering-cache.redis.password"));
        assertFalse(route.exists());
        assertEquals("http://127.0.0.1:8088", properties(read(cas)).getProperty("weaver.cas.client.host.url"));
        assertEquals("http://127.0.0.1:8088", properties(NacosUtil.getConfig("weaver.properties", "DEFAULT_GROUP")).getProperty("primary.domain"));
    }

    // branch: without the old environment's nginx nothing is rewritten
    @Test
    void fixNacosPropertiesStopsWithoutTheOldNginx() throws Exception {
        File weaver = write(nacosData(), "weaver.properties", "primary.domain=http://10.1.2.3:80\n");
        JSONObject answer = post("{\"ID\":\"fixNacosProperties\",\"sourceStr\":\"a\",\"targetStr\":\"b\",\"migrationUuid\":\"u-1\"}");
        assertEquals(false, answer.get("data"), answer.toJSONString());
        assertEquals("primary.domain=http://10.1.2.3:80\n", read(weaver));
    }

    // fault: a request without targetStr is refused and nothing is rewritten
    @Test
    void fixNacosPropertiesRefusesARequestWithoutTarget() throws Exception {
        arounds();
        File weaver = write(nacosData(), "weaver.properties", "primary.domain=http://10.1.2.3:80\n");
        JSONObject answer = post("{\"ID\":\"fixNacosProperties\",\"sourceStr\":\"a\",\"migrationUuid\":\"u-1\"}");
        assertEquals("未传入正确参数", answer.get("msg"), answer.toJSONString());
        assertEquals("primary.domain=http://10.1.2.3:80\n", read(weaver));
    }

    // fault: an elasticsearch account the search service's config holds is kept; one it lacks comes from around_server
    @Test
    void fixNacosPropertiesKeepsTheSearchServicesOwnAccount() throws Exception {
        cluster();
        arounds();
        jdbcTemplate.update("insert into around_server(type, ip, port, account, password, deleted) values('elasticsearch', '127.0.0.1', '9200', 'es', 'espw', 0)");
        File search = write(nacosData(), "weaver-esearch-search-service.properties",
                "weaver.common.esearch.client.elasticsearch.account=own\nweaver.common.esearch.client.elasticsearch.password=ownpw\n");
        assertEquals(true, post("{\"ID\":\"fixNacosProperties\",\"sourceStr\":\"a\",\"targetStr\":\"b\",\"migrationUuid\":\"u-1\"}").get("data"));
        Properties properties = properties(read(search));
        assertEquals("own", properties.getProperty("weaver.common.esearch.client.elasticsearch.account"));
        assertEquals("ownpw", properties.getProperty("weaver.common.esearch.client.elasticsearch.password"));
    }

    // fault: an elasticsearch row without an account gives the search service none, not the text "null"
    @Test
    void fixNacosPropertiesWritesNoAbsentAccount() throws Exception {
        cluster();
        arounds();
        jdbcTemplate.update("insert into around_server(type, ip, port, deleted) values('elasticsearch', '127.0.0.1', '9200', 0)");
        File search = write(nacosData(), "weaver-esearch-search-service.properties", "weaver.common.esearch.client.elasticsearch.hosts=10.1.2.3:9200\n");
        assertEquals(true, post("{\"ID\":\"fixNacosProperties\",\"sourceStr\":\"a\",\"targetStr\":\"b\",\"migrationUuid\":\"u-1\"}").get("data"));
        Properties properties = properties(read(search));
        assertEquals("127.0.0.1:9200", properties.getProperty("weaver.common.esearch.client.elasticsearch.hosts"));
        assertFalse(properties.containsKey("weaver.common.esearch.client.elasticsearch.account"));
    }

    // job: migrationGetMysqlUser names the database users of the services and of commondb
    @Test
    void migrationGetMysqlUserNamesTheDatabaseUsers() throws Exception {
        server("mg-demo", "weaver-demo-service");
        jdbcTemplate.update("update server_info set data_id = 'weaver-demo-service.properties' where id = 'mg-demo'");
        NacosUtil.publishConfig("weaver-demo-service.properties", "DEFAULT_GROUP",
                "spring.datasource.url=jdbc:mysql://10.1.2.3:3306/demo\nspring.datasource.username=demo\n");
        NacosUtil.publishConfig("weaver.properties", "DEFAULT_GROUP", "commondb.spring.datasource.username=common\n");
        JSONObject answer = post("{\"ID\":\"migrationGetMysqlUser\"}");
        String users = answer.getString("data");
        assertTrue(users.endsWith(","), answer.toJSONString());
        assertEquals(new HashSet<>(Arrays.asList("demo", "common")), new HashSet<>(Arrays.asList(users.split(","))));
    }

    private static final String DB = "spring.datasource.url=jdbc:h2:tcp://10.1.2.3:3306/mem:e10db\nspring.datasource.username=sa\n"
            + "spring.datasource.password=pw\nspring.datasource.driver-class-name=org.h2.Driver\n";

    /**
     * A server with its Nacos config naming the database (10.1.2.3:3306), that database's connection row.
     */
    private File dbServer(String id, String name, String db) throws Exception {
        File dir = server(id, name);
        jdbcTemplate.update("update server_info set data_id = ? where id = ?", name + ".properties", id);
        NacosUtil.publishConfig(name + ".properties", "DEFAULT_GROUP", db);
        jdbcTemplate.update("insert into connection_db(id, ip, port, enable) values('mg-db', '10.1.2.3', '3306', 1)");
        return dir;
    }

    /**
     * The monolith E10 with its config-center file naming the database, and its Nacos config.
     */
    private File monolith(String db) throws Exception {
        File config = new File(dbServer("mg-e10", "E10", db), SingleStandAloneChangeIpService.CONFIG_CENTER);
        write(config, "E10.properties", db);
        return config;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private JSONObject replaceDBMsgByCurl(String target) throws Exception {
        return post("{\"ID\":\"replaceDBMsgByCurl\",\"sourceStr\":\"10.1.2.3:3306\",\"targetStr\":\"" + target + "\"}");
    }

    /**
     * replaceDBMsgByCurl to an H2 database that runs meanwhile: its port, once it answered success.
     */
    private int replaceDBMsgByCurlWithARunningDatabase() throws Exception {
        int port = freePort();
        Server database = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        try {
            JSONObject answer = replaceDBMsgByCurl("127.0.0.1:" + port);
            assertEquals("success", answer.get("data"), answer.toJSONString());
        } finally {
            database.stop();
        }
        return port;
    }

    // job: replaceDBMsgByCurl tries the new database, then gives the services and the monitor its address
    @Test
    void replaceDBMsgByCurlMovesTheServicesToTheNewDatabase() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        File config = monolith(DB);
        jdbcTemplate.update("insert into dbsetting(id) values(99)");
        int port = replaceDBMsgByCurlWithARunningDatabase();
        assertEquals("jdbc:h2:tcp://127.0.0.1:" + port + "/mem:e10db",
                properties(read(new File(config, "E10.properties"))).getProperty("spring.datasource.url"));
        assertEquals(String.valueOf(port), jdbcTemplate.queryForObject("select port from connection_db where id = 'mg-db'", String.class));
        assertEquals(0, count("select count(*) from dbsetting"));
    }

    // branch: with a Nacos cluster the configs are taken from Nacos and pushed back with the new address
    @Test
    void replaceDBMsgByCurlRewritesTheNacosConfigsOfACluster() throws Exception {
        // the one that runs normally (status 6) is asked, not the first
        registerServer("mg-nacos1", machineFor("127.0.0.1"), "nacos", "around_server", "/tmp/nacos1", freePort());
        registerServer("mg-nacos2", machineFor("127.0.0.1"), "nacos", "around_server", "/tmp/nacos2", nacos.getAddress().getPort());
        jdbcTemplate.update("update server_info set serverstatus = case id when 'mg-nacos2' then 6 else 1 end where id like 'mg-nacos%'");
        dbServer("mg-demo", "weaver-demo-service", DB);
        int port = replaceDBMsgByCurlWithARunningDatabase();
        assertEquals("jdbc:h2:tcp://127.0.0.1:" + port + "/mem:e10db",
                properties(NacosUtil.getConfig("weaver-demo-service.properties", "DEFAULT_GROUP")).getProperty("spring.datasource.url"));
    }

    // fault: a database that can't be reached is refused and nothing changes
    @Test
    void replaceDBMsgByCurlRefusesADatabaseItCantReach() throws Exception {
        File config = monolith(DB);
        String before = read(new File(config, "E10.properties"));
        JSONObject answer = replaceDBMsgByCurl("127.0.0.1:" + freePort());
        assertEquals("提供的数据库地址连不上，请输入正确的新老数据库地址和端口，并保持用户名密码不要变动", answer.get("data"), answer.toJSONString());
        assertEquals(before, read(new File(config, "E10.properties")));
        assertEquals("10.1.2.3", jdbcTemplate.queryForObject("select ip from connection_db where id = 'mg-db'", String.class));
    }

    // job: a MySQL database behind p6spy is tried with the MySQL driver: refused where nothing answers, taken where MariaDB runs
    @Test
    void replaceDBMsgByCurlTriesAMysqlDatabase() throws Exception {
        File config = monolith("spring.datasource.url=jdbc:p6spy:mysql://10.1.2.3:3306/mysql\nspring.datasource.username=" + DB_USER
                + "\nspring.datasource.password=" + DB_PASSWORD + "\nspring.datasource.driver-class-name=com.p6spy.engine.spy.P6SpyDriver\n");
        String refused = replaceDBMsgByCurl("127.0.0.1:" + freePort())
                .getString("data");
        assertTrue(refused.startsWith("提供的数据库地址连不上"), refused);
        JSONObject answer = replaceDBMsgByCurl("127.0.0.1:3306");
        assertEquals("success", answer.get("data"), answer.toJSONString());
        assertEquals("jdbc:p6spy:mysql://127.0.0.1:3306/mysql", properties(read(new File(config, "E10.properties"))).getProperty("spring.datasource.url"));
    }

    // fault: a monolith environment without the server E10 is answered, not failed with an exception
    @Test
    void replaceDBMsgByCurlAnswersWithoutTheMonolith() throws Exception {
        JSONObject answer = replaceDBMsgByCurl("127.0.0.1:3307");
        assertEquals("当前环境服务异常，请检查服务启停里是否有监控到正常的业务服务", answer.get("data"), answer.toJSONString());
    }

    // job: migrationReplaceNacosDBMsg gives the packed configs the new database address and pushes them
    @Test
    void migrationReplaceNacosDBMsgRewritesAndPushesTheConfigs() throws Exception {
        cluster();
        write(nacosData(), "weaver.properties", "commondb.spring.datasource.url=jdbc:mysql://10.1.2.3:3306/e10\n");
        jdbcTemplate.update("insert into connection_db(id, ip, port, enable) values('mg-db', '10.1.2.3', '3306', 1)");
        JSONObject answer = post("{\"ID\":\"migrationReplaceNacosDBMsg\",\"sourceStr\":\"10.1.2.3:3306\",\"targetStr\":\"10.9.9.9:3307\","
                + "\"migrationUuid\":\"u-1\"}");
        assertEquals("更新完成", answer.get("data"), answer.toJSONString());
        assertEquals("commondb.spring.datasource.url=jdbc:mysql://10.9.9.9:3307/e10\n", read(new File(nacosData(), "weaver.properties")));
        assertEquals("commondb.spring.datasource.url=jdbc:mysql://10.9.9.9:3307/e10\n", NacosUtil.getConfig("weaver.properties", "DEFAULT_GROUP"));
        assertEquals("10.9.9.9", jdbcTemplate.queryForObject("select ip from connection_db where id = 'mg-db'", String.class));
    }

    // branch: in a monolith the weaver-im database files are rewritten through its robot, the packed configs in the monolith's folder
    @Test
    void migrationReplaceNacosDBMsgRewritesTheMonolithAndIm() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        // a machine of its own, not the monitor's (which the migration serves without a robot)
        jdbcTemplate.update("update machine_info set id = 'mg-aside' where id = ?", MachineInfoManager.MASTER_MACHINE_ID);
        jdbcTemplate.update("update monitoragent set machine_id = 'mg-aside' where machine_id = ?", MachineInfoManager.MASTER_MACHINE_ID);
        File config = new File(server("mg-e10", "E10"), SingleStandAloneChangeIpService.CONFIG_CENTER);
        config.mkdirs();
        File im = server("mg-im", "weaver-im");
        File yml = write(im, "config/etc/weaver_dbproxy_mysql.yml", "url: 10.1.2.3:3306\n");
        File imProperties = write(new File(im, SingleStandAloneChangeIpService.CONFIG_CENTER), "weaver-im.properties", "db=10.1.2.3:3306\n");
        write(nacosData(), "weaver.properties", "commondb.spring.datasource.url=jdbc:mysql://10.1.2.3:3306/e10\n");
        write(nacosData().getParentFile(), "imConfig.txt", "db=10.1.2.3:3306\n");
        write(nacosData().getParentFile(), "fileConfig.properties", "f=1\n");
        JSONObject answer = post("{\"ID\":\"migrationReplaceNacosDBMsg\",\"sourceStr\":\"10.1.2.3:3306\",\"targetStr\":\"10.9.9.9:3307\","
                + "\"migrationUuid\":\"u-1\"}");
        assertEquals("单体更新properties数据完成", answer.get("data"), answer.toJSONString());
        String monitorDir = jdbcTemplate.queryForObject("select monitor_dir from monitoragent where ip = '127.0.0.1'", String.class);
        assertEquals("db=10.9.9.9:3307\n", read(new File(monitorDir, "package/weaver-im-install/config/imConfig.txt")));
        assertEquals("url: 10.9.9.9:3307\n", read(yml));
        assertEquals("db=10.9.9.9:3307\n", read(imProperties));
        assertEquals("jdbc:mysql://10.9.9.9:3307/e10",
                properties(read(new File(config, "weaver.properties"))).getProperty("commondb.spring.datasource.url"));
    }

    private static final String CATALINA = "JAVA_OPTS=\"-Ddubbo.protocol.port=20880 -Dweaver.framework.registrycenter.rpcport=20880 -Dweaver.deploy=private\"\n";

    private static final String SERVER_XML = "<Server port=\"8005\" shutdown=\"SHUTDOWN\">\n</Server>\n";

    // job: migrationReplaceRpcport numbers the services' rpc ports from the start port, through their robots
    @Test
    void migrationReplaceRpcportNumbersTheRpcPorts() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        File a = write(server("mg-a", "weaver-a-service"), "bin/catalina.sh", CATALINA);
        File b = write(server("mg-b", "weaver-b-service"), "bin/catalina.sh", CATALINA);
        File gateway = write(server("mg-gw", "weaver-gateway"), "bin/catalina.sh", CATALINA);
        File im = write(server("mg-im", "weaver-im"), "bin/catalina.sh", CATALINA);
        JSONObject answer = post("{\"ID\":\"migrationReplaceRpcport\",\"startPort\":\"21000\",\"migrationUuid\":\"u-1\"}");
        assertEquals(true, answer.get("data"), answer.toJSONString());
        assertEquals(new HashSet<>(Arrays.asList(rpc(21000), rpc(21001))), new HashSet<>(Arrays.asList(read(a), read(b))));
        assertEquals(CATALINA, read(gateway));
        assertEquals(CATALINA, read(im));
    }

    private static String rpc(int port) {
        return CATALINA.replace("20880", String.valueOf(port));
    }

    // branch: a start port under 2000 is refused
    @Test
    void migrationReplaceRpcportRefusesALowStartPort() throws Exception {
        File a = write(server("mg-a", "weaver-a-service"), "bin/catalina.sh", CATALINA);
        JSONObject answer = post("{\"ID\":\"migrationReplaceRpcport\",\"startPort\":\"1999\",\"migrationUuid\":\"u-1\"}");
        assertEquals("未传入正确参数", answer.get("msg"), answer.toJSONString());
        assertEquals(CATALINA, read(a));
    }

    // job: migrationReplaceShutDownport numbers the services' shutdown ports (weaver-im too) and turns the command off
    @Test
    void migrationReplaceShutDownportNumbersTheShutdownPorts() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        File im = write(server("mg-im", "weaver-im"), "conf/server.xml", SERVER_XML);
        File gateway = write(server("mg-gw", "weaver-gateway"), "conf/server.xml", SERVER_XML);
        JSONObject answer = post("{\"ID\":\"migrationReplaceShutDownport\",\"startPort\":\"9100\",\"migrationUuid\":\"u-1\"}");
        assertEquals(true, answer.get("data"), answer.toJSONString());
        assertEquals("<Server port=\"9100\" shutdown=\"-1\">\n</Server>\n", read(im));
        assertEquals(SERVER_XML, read(gateway));
    }

    // job: clearCopyNodeTask drops the node copy task with its machines and servers
    @Test
    void clearCopyNodeTaskDropsTheCopyTask() throws Exception {
        jdbcTemplate.update("insert into rc_migration_task(id, kind) values('mg-copy', 'copy')");
        jdbcTemplate.update("insert into rc_migration_task(id, kind) values('mg-other', 'move')");
        jdbcTemplate.update("insert into rc_migration_machine(task_id, machine_id) values('mg-copy', 'm-1')");
        jdbcTemplate.update("insert into rc_migration_server(task_id, server_id) values('mg-copy', 's-1')");
        JSONObject answer = post("{\"ID\":\"clearCopyNodeTask\"}");
        assertEquals("取消完成，请刷新页面重试", answer.get("data"), answer.toJSONString());
        assertEquals(0, count("select count(*) from rc_migration_task where id = 'mg-copy'"));
        assertEquals(0, count("select count(*) from rc_migration_machine where task_id = 'mg-copy'"));
        assertEquals(0, count("select count(*) from rc_migration_server where task_id = 'mg-copy'"));
        assertEquals(1, count("select count(*) from rc_migration_task where id = 'mg-other'"));
    }
}
