package weaver.monitor.rule.api.Util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import cn.hutool.http.HttpUtil;
import standin.license.LicenseServerStandIn;
import standin.nacos.NacosStandIn;
import standin.outside.OutsideServicesStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleStandAloneChangeIpService;
import weaver.monitor.rule.common.util.DockerUtils;

/**
 * The operation acquireAllServiceAPI.json, through the web port, by its ID.
 */
class MonitorMsgFroAPITest extends MonitorTestBase {

    private static final File DOCKER = new File(HOME, "docker");

    @AfterEach
    void clean() throws Exception {
        jdbcTemplate.update("delete from server_info where id like 'mm-%'");
        jdbcTemplate.update("delete from machine_info where id = 'm-10.7.7.7'");
        jdbcTemplate.update("delete from connection_db where id like 'mm-%'");
        FileUtils.deleteDirectory(new File(HOME, "migration"));
    }

    private JSONObject post(String body) throws Exception {
        return JSON.parseObject(postJson("acquireAllServiceAPI.json", body).body());
    }

    /**
     * A server "E10" on this machine (or another id, name) with its config-center files.
     */
    private File server(String id, String name, String... files) throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        registerServer(id, machineFor("127.0.0.1"), name, "E10_MICRO", dir.getPath(), 8080);
        File config = new File(dir, SingleStandAloneChangeIpService.CONFIG_CENTER);
        config.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            FileUtils.write(new File(config, files[i]), files[i + 1], StandardCharsets.UTF_8);
        }
        return config;
    }

    // job: forceChangeSingleAloneIp rewrites the old ip to the new one in the servers' config files
    @Test
    void forceChangeSingleAloneIpRewritesTheConfigFiles() throws Exception {
        File config = server("mm-e10", "E10", "weaver.properties", "weaver.deploy.server.host=10.1.2.3\n",
                "weaver-cache.properties", "redis=10.1.2.3:6379\nother=10.1.2.30\n");
        JSONObject answer = post("{\"ID\":\"forceChangeSingleAloneIp\",\"sourceStr\":\"10.1.2.3\",\"targetStr\":\"10.9.9.9\"}");
        assertEquals("替换完成，共修改2个配置文件", answer.get("data"), answer.toJSONString());
        assertEquals("weaver.deploy.server.host=10.9.9.9\n", read(config, "weaver.properties"));
        // an address that only begins with the old one stays
        assertEquals("redis=10.9.9.9:6379\nother=10.1.2.30\n", read(config, "weaver-cache.properties"));
    }

    // fault: a target that is not an ip is refused and nothing is rewritten
    @Test
    void forceChangeSingleAloneIpRefusesATargetThatIsNoIp() throws Exception {
        File config = server("mm-e10", "E10", "weaver.properties", "weaver.deploy.server.host=10.1.2.3\n");
        JSONObject answer = post("{\"ID\":\"forceChangeSingleAloneIp\",\"sourceStr\":\"10.1.2.3\",\"targetStr\":\"10.9.9\"}");
        assertEquals("输入的目标IP不是一个正确的IP地址格式，请输入正确的IP", answer.get("data"));
        assertEquals("weaver.deploy.server.host=10.1.2.3\n", read(config, "weaver.properties"));
    }

    // job: changeSingleAloneIp names the ip the monolith's config holds
    @Test
    void changeSingleAloneIpNamesTheSourceIp() throws Exception {
        server("mm-e10", "E10", "weaver.properties", "weaver.deploy.server.host=10.1.2.3\n");
        JSONObject answer = post("{\"ID\":\"changeSingleAloneIp\"}");
        assertEquals("请输入需要把10.1.2.3换成对应的目标IP地址，使用curl命令", answer.get("data"), answer.toJSONString());
    }

    // fault: given the target ip, changeSingleAloneIp rewrites the monolith's ip to it
    @Test
    void changeSingleAloneIpWithATargetRewritesTheSourceIp() throws Exception {
        File config = server("mm-e10", "E10", "weaver.properties", "weaver.deploy.server.host=10.1.2.3\n");
        JSONObject answer = post("{\"ID\":\"changeSingleAloneIp\",\"targetStr\":\"10.9.9.9\"}");
        assertEquals("替换完成，共修改1个配置文件", answer.get("data"), answer.toJSONString());
        assertEquals("weaver.deploy.server.host=10.9.9.9\n", read(config, "weaver.properties"));
    }

    // branch: servers on two machines are not a single-machine monolith
    @Test
    void changeSingleAloneIpRefusesServersOnTwoMachines() throws Exception {
        server("mm-e10", "E10", "weaver.properties", "weaver.deploy.server.host=10.1.2.3\n");
        registerServer("mm-other", machineFor("10.7.7.7"), "weaver-demo-service", "E10_MICRO", "/nowhere", 8081);
        JSONObject answer = post("{\"ID\":\"changeSingleAloneIp\"}");
        assertEquals(false, answer.get("status"));
        assertEquals("当前环境不是单体单机环境，不能执行此操作", answer.get("msg"));
    }

    // job: mulityModifyServerConfig gives each server its machine's ip
    @Test
    void mulityModifyServerConfigGivesEachServerItsMachinesIp() throws Exception {
        File config = server("mm-e10", "E10", "weaver.properties", "weaver.deploy.server.host=10.1.2.3\n");
        JSONObject answer = post("{\"ID\":\"mulityModifyServerConfig\"}");
        assertTrue(answer.getString("data").startsWith("修改完成:E10(10.1.2.3->127.0.0.1"), answer.toJSONString());
        assertEquals("weaver.deploy.server.host=127.0.0.1\n", read(config, "weaver.properties"));
    }

    // job: changeMulityIpMasterNodeIp rewrites the master node's old ip in every server's config
    @Test
    void changeMulityIpMasterNodeIpRewritesTheMastersOldIpEverywhere() throws Exception {
        File master = server("mm-e10", "E10", "weaver.properties", "weaver.deploy.server.host=10.1.2.3\n");
        File other = server("mm-demo", "weaver-demo-service", "weaver-demo.properties", "master=http://10.1.2.3:8080\n");
        JSONObject answer = post("{\"ID\":\"changeMulityIpMasterNodeIp\"}");
        assertEquals("主节点IP由10.1.2.3修改为127.0.0.1，共修改2个配置文件", answer.get("data"), answer.toJSONString());
        assertEquals("weaver.deploy.server.host=127.0.0.1\n", read(master, "weaver.properties"));
        assertEquals("master=http://127.0.0.1:8080\n", read(other, "weaver-demo.properties"));
    }

    private void migration(String sourceConfig) throws Exception {
        File migration = new File(HOME, "migration");
        FileUtils.write(new File(migration, "uuidFile.txt"), "u-1\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(migration, "u-1/nacosData/weaver.properties"), sourceConfig, StandardCharsets.UTF_8);
    }

    // job: migrationSuccessCompareIp names the old environment's ips that the configs still hold
    @Test
    void migrationSuccessCompareIpNamesTheOldIpsStillInTheConfigs() throws Exception {
        migration("db=10.1.2.3:3306\nredis=10.1.2.4:6379\nlocal=127.0.0.1\n");
        server("mm-e10", "E10", "weaver.properties", "db=10.1.2.3:3306\nredis=127.0.0.1:6379\n");
        JSONObject answer = post("{\"ID\":\"migrationSuccessCompareIp\"}");
        assertEquals("迁移前环境的IP 10.1.2.3 仍存在于 E10:weaver.properties,如不清楚是否有影响，请联系李明协助确认", answer.get("data"),
                answer.toJSONString());
    }

    // branch: with no migration record the comparison fails
    @Test
    void migrationSuccessCompareIpFailsWithoutAMigration() throws Exception {
        JSONObject answer = post("{\"ID\":\"migrationSuccessCompareIp\"}");
        assertEquals("迁移后对比迁移前环境中的IP信息动作失败，请反馈给李明排查确认", answer.get("data"));
    }

    // job: zxbsPush and exportLicenseMsgForWec are refused by the licence server
    @Test
    void licencePushAndExportAreRefused() throws Exception {
        HttpServer licence = LicenseServerStandIn.start(0);
        System.setProperty("license.server.url", "http://127.0.0.1:" + licence.getAddress().getPort() + "/license");
        try {
            assertEquals("专项标识推送完成,推送结果:false", post("{\"ID\":\"zxbsPush\"}").get("data"));
            JSONObject export = post("{\"ID\":\"exportLicenseMsgForWec\"}");
            assertEquals(false, export.get("status"), export.toJSONString());
        } finally {
            licence.stop(0);
            System.clearProperty("license.server.url");
        }
    }

    // job: betaRollBackServerVersion asks the cloud upgrade service to roll the product back
    @Test
    void betaRollBackServerVersionAsksTheCloudUpgradeService() throws Exception {
        OutsideServicesStandIn.RECEIVED.clear();
        HttpServer outside = OutsideServicesStandIn.start(0);
        System.setProperty("cloud.upgrade.url", "http://127.0.0.1:" + outside.getAddress().getPort() + "/cloudupgrade");
        try {
            JSONObject answer = post("{\"ID\":\"betaRollBackServerVersion\",\"productName\":\"weaver-demo-service\",\"roolBackVersion\":\"1.0.2\"}");
            assertTrue(answer.getString("data").startsWith("回滚完成"), answer.toJSONString());
            assertEquals(1, OutsideServicesStandIn.RECEIVED.size());
            assertTrue(OutsideServicesStandIn.RECEIVED.get(0).startsWith("/cloudupgrade/rollBack "));
            assertTrue(OutsideServicesStandIn.RECEIVED.get(0).contains("\"version\":\"1.0.2\""));
        } finally {
            outside.stop(0);
            System.clearProperty("cloud.upgrade.url");
        }
    }

    // branch: an ID it does not know is answered in the outside API's form
    @Test
    void anUnknownIdIsRefused() throws Exception {
        JSONObject answer = post("{\"ID\":\"nothing\"}");
        assertEquals("false", answer.get("success"));
        assertEquals("未传入正确参数", answer.get("message"));
    }

    // branch: in a docker environment nothing is pushed
    @Test
    void aPushIsRefusedInADockerEnvironment() throws Exception {
        System.setProperty("dockerEnv", "1");
        try {
            assertEquals("docker环境不做数据推送处理...", post("{\"ID\":\"1fc0807dae5e4f15ba3471a11198506a\"}").get("msg"));
        } finally {
            System.clearProperty("dockerEnv");
        }
    }

    // job: queryE10DataBaseMsg answers the enabled database connection, and fails while there is none
    @Test
    void queryE10DataBaseMsgAnswersTheEnabledDatabaseConnection() throws Exception {
        assertEquals("未查询到E10数据库信息，请联系运维平台", post("{\"ID\":\"queryE10DataBaseMsg\"}").get("msg"));
        jdbcTemplate.update("insert into connection_db(id, ip, port, enable) values('mm-db', '10.1.2.5', '3306', 1)");
        JSONObject data = JSON.parseObject(post("{\"ID\":\"queryE10DataBaseMsg\"}").getString("data"));
        assertEquals("10.1.2.5", data.get("ip"));
        assertEquals("3306", data.get("port"));
    }

    // job: the IDs of APIConstant.IDSET push to the data warehouse, the cloud store and contract management; a push not taken fails
    @Test
    void theIdsetIdsPushToTheirServices() throws Exception {
        OutsideServicesStandIn.RECEIVED.clear();
        HttpServer outside = OutsideServicesStandIn.start(0);
        HttpServer nacos = NacosStandIn.start(0);
        String base = "http://127.0.0.1:" + outside.getAddress().getPort();
        System.setProperty("data.model.url", base + "/datamodel");
        System.setProperty("cloud.store.url", base + "/cloudstore");
        System.setProperty("contract.service.url", base + "/contract");
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        registerServer("mm-ecode", machineFor("127.0.0.1"), "weaver-ecode-service", "E10_MICRO", "/opt/ecode", 8121);
        registerServer("mm-eb", machineFor("127.0.0.1"), "weaver-ebuilder-runtime-service", "E10_MICRO", "/opt/eb", 8122);
        jdbcTemplate.update("update server_info set data_id = 'mm-eb.properties' where id = 'mm-eb'");
        HttpUtil.post("http://127.0.0.1:" + nacos.getAddress().getPort() + "/nacos/v1/cs/configs",
                "dataId=mm-eb.properties&group=DEFAULT_GROUP&content=eb.mode%3Dcluster");
        try {
            for (String id : APIConstant.IDSET) {
                assertEquals("调用刷新完成", post("{\"ID\":\"" + id + "\"}").get("data"), id);
            }
            assertEquals(3, OutsideServicesStandIn.RECEIVED.size(), OutsideServicesStandIn.RECEIVED.toString());
            assertTrue(OutsideServicesStandIn.RECEIVED.stream().anyMatch(r -> r.startsWith("/datamodel ") && r.contains("\"config\":\"eb.mode=cluster\"")));
            assertTrue(OutsideServicesStandIn.RECEIVED.stream().anyMatch(r -> r.startsWith("/cloudstore ") && r.contains("mm-ecode")));
            assertTrue(OutsideServicesStandIn.RECEIVED.stream().anyMatch(r -> r.startsWith("/contract ") && r.contains("mm-eb")));

            outside.stop(0);
            assertEquals("请传入正确入参", post("{\"ID\":\"2580807dae5e4f15ba3471a1119854563\"}").get("msg"));
            assertEquals("刷新失败", post("{\"ID\":\"1fc0807dae5e4f15ba3471a11198506a\"}").get("msg"));
            assertEquals("刷新失败", post("{\"ID\":\"3fc0807dae5e4f15ba3471a111982369\"}").get("msg"));
        } finally {
            outside.stop(0);
            nacos.stop(0);
            for (String key : new String[]{"data.model.url", "cloud.store.url", "contract.service.url", "nacos.addr"}) {
                System.clearProperty(key);
            }
        }
    }

    // job: refreshssh tries each machine through its robot
    @Test
    void refreshsshTriesEachMachineThroughItsRobot() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        JSONObject answer = post("{\"ID\":\"refreshssh\"}");
        assertEquals(true, answer.getJSONObject("data").get("127.0.0.1"), answer.toJSONString());
    }

    /**
     * An image archive as docker save writes it: manifest.json naming the tags and one layer.
     */
    private static void imageArchive(String name, String tag, String file, String content) throws Exception {
        imageArchive(new File(InstallConstant.PACKAGE_PATH + "images/" + name + "_" + tag + ".tar"),
                "\"reg.vendor.example/e10/" + name + ":" + tag + "\",\"" + name + ":" + tag + "\"", file, content);
    }

    private static Properties container(String name) throws Exception {
        Properties properties = new Properties();
        File f = new File(DOCKER, "containers/" + name + ".properties");
        if (f.isFile()) {
            properties.load(Files.newInputStream(f.toPath()));
        }
        return properties;
    }

    // job: addplugin installs LibreOffice, Google Chrome and wkhtmltopdf beside the prints service, through the robot
    @Test
    void addpluginInstallsTheThreePluginsThroughTheRobot() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        jdbcTemplate.update("merge into server_machine(id, task_id, server_name, server_type, machine_id, status) key(id) "
                + "values('sm-prints', 't-prints', 'weaver-prints-service', 'E10_MICRO', ?, 4)", machineFor("127.0.0.1"));
        jdbcTemplate.update("merge into server_install_config(task_id, config_key, config_value, update_time) key(task_id, config_key) "
                + "values('t-prints', 'e10_install_path', ?, current_timestamp)", new File(HOME, "e10").getPath());
        imageArchive("libreoffice", "5.4", "opt/libreoffice5.4/program/soffice", "echo LibreOffice 5.4.7.2\n");
        imageArchive("google-chrome", "120", "opt/google/chrome/google-chrome", "echo Google Chrome 120.0\n");
        imageArchive("wkhtmltopdf", "0.12.6", "usr/local/bin/wkhtmltopdf", "echo wkhtmltopdf 0.12.6\n");
        System.setProperty("around.container", "1");
        try {
            JSONObject answer = post("{\"ID\":\"addplugin\"}");
            assertEquals("true    true   true", answer.get("data"), answer.toJSONString());
        } finally {
            System.clearProperty("around.container");
        }
        assertTrue(container("google-chrome").getProperty("image").endsWith("google-chrome:120"));
        assertTrue(container("google-chrome").getProperty("ports").endsWith(":9222"));
        assertEquals(new File(HOME, "e10/wkhtmltopdf") + "/workingdir:/opt/wkhtmltopdf/workingdir", container("wkhtmltopdf").getProperty("volume"));
    }

    // job: addelk runs elasticsearch and kibana here and filebeat beside the E10 services; addfilebeat one filebeat
    @Test
    void addelkRunsElasticsearchKibanaAndFilebeat() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        registerServer("mm-demo", machineFor("127.0.0.1"), "weaver-demo-service", "E10_MICRO", "/opt/demo", 8080);
        imageArchive("elasticsearch", "7.17", "usr/share/elasticsearch/bin/elasticsearch", "echo Version: 7.17.0\n");
        imageArchive("kibana", "7.17", "usr/share/kibana/bin/kibana", "echo 7.17.0\n");
        imageArchive("filebeat", "7.17", "usr/share/filebeat/filebeat", "echo filebeat version 7.17.0\n");
        JSONObject data = post("{\"ID\":\"addelk\"}").getJSONObject("data");
        assertEquals(true, data.get("success"), data.toJSONString());
        assertEquals(true, data.getJSONObject("data").get("kibana"));
        assertEquals(true, data.getJSONObject("data").get("filebeat 127.0.0.1"));
        assertEquals("/opt/demo/logs:/opt/demo/logs:ro", container("filebeat").getProperty("volume"));
        assertEquals(true, post("{\"ID\":\"addfilebeat\",\"ip\":\"127.0.0.1\"}").get("data"));
    }

    private static void docker(String args) throws Exception {
        assertEquals(0, new ProcessBuilder("sh", "-c", System.getProperty("docker.command") + " " + args).inheritIO().start().waitFor());
    }

    private static String pushed() throws Exception {
        File f = new File(DOCKER, "pushed.txt");
        return f.isFile() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : "";
    }

    /**
     * The registry logged in to and kept in the docker settings, the base image loaded, the
     * Dockerfile and a folder for each service in the package's docker folder.
     */
    private static void imageBuild(String... services) throws Exception {
        docker("login registry.du -u dev -p pw");
        FileUtils.write(new File(HOME, "conf/docker.setting"), "host = https://registry.du/\nprojectName = e10\n", StandardCharsets.UTF_8);
        imageArchive("du-base", "1.0", "opt/base.txt", "base");
        docker("load -i " + InstallConstant.PACKAGE_PATH + "images/du-base_1.0.tar");
        FileUtils.write(new File(InstallConstant.PACKAGE_PATH + "dockerfile/Dockerfile"), "FROM du-base:1.0\n", StandardCharsets.UTF_8);
        FileUtils.deleteDirectory(new File(InstallConstant.DOCKER_ECOLOGY));
        for (String service : services) {
            new File(InstallConstant.DOCKER_ECOLOGY, service).mkdirs();
        }
    }

    // job: dockerUtil makes the image of each service folder on a thread and pushes it to the registry
    @Test
    void dockerUtilMakesAndPushesEachServicesImage() throws Exception {
        imageBuild("weaver-du-one", "weaver-du-two");
        assertEquals("start...", post("{\"ID\":\"dockerUtil\"}").get("data"));
        await(() -> !DockerUtils.dockerThread.isAlive());
        assertTrue(pushed().contains("registry.du/e10/weaver-du-one:latest\n"), pushed());
        assertTrue(pushed().contains("registry.du/e10/weaver-du-two:latest\n"), pushed());
    }

    // job: dockerUtilStop stops the thread making the images before it pushes more
    @Test
    void dockerUtilStopStopsTheImageThread() throws Exception {
        imageBuild("weaver-du-a", "weaver-du-b", "weaver-du-c");
        String before = pushed();
        post("{\"ID\":\"dockerUtil\"}");
        assertEquals("stop...", post("{\"ID\":\"dockerUtilStop\"}").get("data"));
        await(() -> !DockerUtils.dockerThread.isAlive());
        assertFalse(DockerUtils.dockerLoading);
        // the docker command it was waiting for ends on its own
        await(() -> ProcessHandle.current().descendants().noneMatch(p -> p.info().commandLine().orElse("").contains("DockerStandIn")));
        assertFalse(pushed().substring(before.length()).contains("weaver-du-"), pushed());
    }

    // fault: without the elasticsearch image nothing else is installed
    @Test
    void addelkStopsWhenElasticsearchCantBeLoaded() throws Exception {
        FileUtils.deleteQuietly(new File(InstallConstant.PACKAGE_PATH + "images/elasticsearch_7.17.tar"));
        machineFor("127.0.0.1");
        JSONObject data = post("{\"ID\":\"addelk\"}").getJSONObject("data");
        assertEquals(false, data.get("success"), data.toJSONString());
        assertEquals("elasticsearch 安装失败，请查看addelk日志", data.get("data"));
    }
}
