package weaver.monitor.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSONArray;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.app.AppServerStandIn;
import standin.license.LicenseServerStandIn;
import standin.nacos.NacosStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpgradeReportUtil;
import weaver.monitor.util.PropUtil;

/**
 * The container upgrade through the web port: creating a task and its checks, and an action
 * without an open task.
 */
class UpDockerControllerTest extends MonitorTestBase {

    private final File param = new File(ConfigPath.PARAM_PATH);

    private final File dockerServer = new File(ConfigPath.DOCKER_SERVER_PATH);

    private final File upgradeSetting = new File(ConfigPath.UPGRADE_SETTING);

    private JSONObject call(String action, String body) throws Exception {
        return JSONObject.parseObject(postJson("emonitorUp" + action + ".json", body).body());
    }

    /**
     * No business database check, a container build folder, and the environment flagged k8s.
     */
    private void containerHost() throws Exception {
        param.getParentFile().mkdirs();
        Files.write(param.toPath(), "disableExecuteSql = 1\n".getBytes());
        dockerServer.mkdirs();
        PropUtil.writeProperties(ConfigPath.UPGRADE_SETTING, "containerType", "k8s");
    }

    private HttpServer licence;

    @BeforeEach
    void licenceServer() throws Exception {
        licence = LicenseServerStandIn.start(0);
        System.setProperty("license.server.url", "http://127.0.0.1:" + licence.getAddress().getPort() + "/license");
    }

    @AfterEach
    void clean() throws Exception {
        System.clearProperty("license.server.url");
        licence.stop(0);
        param.delete();
        upgradeSetting.delete();
        FileUtils.deleteDirectory(dockerServer);
    }

    @Test
    void aTaskIsRefusedWhileTheLicenceNamesNoCustomer() throws Exception {
        containerHost();
        JSONObject answer = call("_createTask", "{\"containerType\":\"docker\"}");

        assertEquals(0, answer.getIntValue("status"));
        assertEquals("无法获取客户信息，请检查license是否正常！" + TaskManager.commonTip, answer.getString("message"));
        assertEquals(null, answer.get("taskId"));
        assertEquals(0, TaskManager.getAllTask().size());
    }

    @Test
    void withoutAnE10ServiceTheBusinessDatabaseCannotBeChecked() throws Exception {
        JSONObject answer = call("_createTask", "{\"containerType\":\"docker\"}");
        assertEquals("无法加载环境信息，创建任务失败，错误信息：未找到E10微服务，无法检测业务数据库" + TaskManager.commonTip, answer.getString("message"));
    }

    @Test
    void aHostWithoutContainerBuildsIsSentToTheOtherUpgrade() throws Exception {
        containerHost();
        FileUtils.deleteDirectory(dockerServer);
        JSONObject answer = call("_createTask", "{\"containerType\":\"docker\"}");
        assertEquals("非容器化环境不允许执行容器化升级操作！请进入非容器升级菜单进行升级！" + TaskManager.commonTip, answer.getString("message"));
    }

    @Test
    void anEnvironmentFlaggedWithoutContainersIsCorrectedToK8s() throws Exception {
        containerHost();
        upgradeSetting.delete();
        JSONObject answer = call("_createTask", "{\"containerType\":\"docker\"}");
        assertEquals("当前环境标识错误，请手动重启运维平台修正" + TaskManager.commonTip, answer.getString("message"));
        assertEquals("k8s", PropUtil.getProperties(ConfigPath.UPGRADE_SETTING, "containerType"));
    }

    @Test
    void anUnknownContainerTypeIsRefused() throws Exception {
        containerHost();
        assertEquals("未识别的升级类型" + TaskManager.commonTip, call("_createTask", "{\"containerType\":\"vm\"}").getString("message"));
    }

    @Test
    void anActionWithoutAnOpenTaskIsRefused() throws Exception {
        JSONObject answer = call("_verifyCheckCode", "{\"taskId\":\"none\"}");
        assertEquals(0, answer.getIntValue("status"));
        assertEquals("升级任务不存在或已结束", answer.getString("message"));
    }

    // fault: an action of an open task that matches no known one is answered as a failure, not with HTTP 500
    @Test
    void anUnknownActionOfAnOpenTaskIsAnsweredAsAFailure() throws Exception {
        JSONObject answer = call("_noSuchAction", openTask("127.0.0.1"), "");
        assertEquals(0, answer.getIntValue("status"));
        assertTrue(String.valueOf(answer.getString("message")).startsWith("unknown type:"), answer.toJSONString());
    }

    private final File base = new File(HOME, "up-services");

    private HttpServer nacos;

    private HttpServer app;

    /**
     * A task as the creation opens it, from that ip.
     */
    private static UpTask openTask(String ip) {
        UpTask upTask = TaskManager.getInstance().createUpTask();
        upTask.setContainerType(ContainerTypeEnum.K8S);
        upTask.setIp(ip);
        return upTask;
    }

    private JSONObject call(String action, UpTask upTask, String fields) throws Exception {
        return call(action, "{\"taskId\":\"" + upTask.getTaskId() + "\"" + fields + "}");
    }

    /**
     * The services of the upgrade: a micro service in two instances (their business database an H2
     * one, named in their config on the Nacos stand-in) running as the application server
     * stand-in, and the front end, each with its build folder; and the package of an upgrade of
     * both, ready to be taken.
     */
    private File services() throws Exception {
        nacos = NacosStandIn.start(0);
        app = AppServerStandIn.start(0);
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        NacosUtil.publishConfig("up-wf.properties", "DEFAULT_GROUP", "spring.datasource.url=jdbc:h2:mem:upbiz;DB_CLOSE_DELAY=-1\n"
                + "spring.datasource.username=sa\nspring.datasource.password=\n");
        String machine = machineFor("127.0.0.1");
        registerServer("up-wf", machine, "weaver-workflow-service", "E10_MICRO", base + "/weaver-workflow-service", app.getAddress().getPort());
        registerServer("up-wf2", machine, "weaver-workflow-service", "E10_MICRO", base + "/weaver-workflow-service2", app.getAddress().getPort());
        registerServer("up-front", machine, "e10-front", "around_server", base + "/front", 8210);
        jdbcTemplate.update("update server_info set data_id = 'up-wf.properties' where id like 'up-wf%'");
        upgradeSetting.getParentFile().mkdirs();
        Files.write(upgradeSetting.toPath(), "containerType=k8s\nDONT_CHECK_DISKSPACE=1\nDONT_CHECK_INCOMPLETE_TASK=1\n".getBytes());
        write(dockerServer, "weaver-workflow-service/Dockerfile", "FROM up-base:1\n");
        write(dockerServer, "weaver-workflow-service/webapps/ROOT/index.jsp", "v1");
        write(dockerServer, "weaver-workflow-service/webapps/ROOT/WEB-INF/lib/old.jar", "old");
        write(dockerServer, "front/Dockerfile", "FROM up-base:1\n");
        write(dockerServer, "front/nginx/build/front/index.html", "old front");
        File pg = new File(base, "pg/ecology");
        write(pg, "weaver-workflow-service/webapps/ROOT/index.jsp", "v2");
        write(pg, "weaver-workflow-service/webapps/ROOT/WEB-INF/lib/new.jar", "new");
        write(pg, "weaver-workflow-service/change-info/del_his-1.txt", "/WEB-INF/lib/old.jar\n");
        write(pg, "weaver-workflow-service/sql/1.sql", "create table up_flow(id int);\ninsert into up_flow values(1);\ninsert into up_missing values(1);\n"
                + "create index idx_up_flow on up_flow (id);\ncreate index if not exists idx_up_missing on up_missing (id);\n");
        write(pg, "build/front/index.html", "new front");
        write(pg, "public/readme.txt", "upgrade");
        File zip = new File(GCONSTUClient.uploadPackage_master, "up-pg-" + System.nanoTime() + ".zip");
        ZipUtil.zip(pg.getPath(), zip.getPath(), true);
        return zip;
    }

    /**
     * The task with the package taken, its code checked, the services chosen and checked.
     */
    private UpTask checkedTask() throws Exception {
        File zip = services();
        UpTask upTask = openTask("127.0.0.1");
        assertEquals(1, call("_startUpgrade", upTask, "").getIntValue("status"));
        assertEquals(1, call("_weaverPackageUp", upTask, ",\"pgFullPath\":\"" + zip + "\"").getIntValue("status"));
        String code = ",\"checkPackageInfo\":\"[{\\\"pgCode\\\":\\\"" + upTask.getUpgradePackages().get(0).getPgCode()
                + "\\\",\\\"checkCode\\\":\\\"" + SecureUtil.md5(zip) + "\\\"}]\"";
        assertEquals(1, call("_verifyCheckCode", upTask, code).getIntValue("status"));
        assertEquals(1, call("_selectServers", upTask, ",\"serverIds\":\"[\\\"up-wf\\\",\\\"up-wf2\\\",\\\"up-front\\\"]\"").getIntValue("status"));
        assertEquals(1, call("_checkdb", upTask, "").getIntValue("status"));
        return upTask;
    }

    @AfterEach
    void cleanServices() throws Exception {
        TaskManager.getAllTask().clear();
        jdbcTemplate.update("delete from server_info where id like 'up-%'");
        jdbcTemplate.update("delete from watch_file_change where server_id like 'up-%'");
        for (HttpServer server : new HttpServer[]{nacos, app}) {
            if (server != null) {
                server.stop(0);
            }
        }
        System.clearProperty("nacos.addr");
        FileUtils.deleteDirectory(base);
        new File(ConfigPath.DOCKER_CONFIG_PATH).delete();
        new File(CloudConstant.upSqlRuleConfigPath).delete();
    }

    @Test
    void theUpgradeOverwritesTheBuildFoldersRunsTheSqlPushesTheImagesAndReports() throws Exception {
        UpTask upTask = checkedTask();
        for (String[] change : new String[][]{{"up-wf", "0", "/opt/wf/a.jar"}, {"up-wf", "2", "/opt/wf/b.jar"}, {"up-wf2", "1", "/opt/wf/hrm-extra.jar"}, {"up-other", "1", "/opt/other/c.jar"}}) {
            jdbcTemplate.update("insert into watch_file_change(server_id, type, file_path) values(?, ?, ?)", (Object[]) change);
        }
        imageArchive(new File(base, "base.tar"), "\"up-base:1\"", "bin/app", "app");
        CommandUtil.execSystemCommand("docker load -i " + base + "/base.tar");
        assertEquals(1, call("_addImageRepository", upTask, ",\"host\":\"registry.up:5000\",\"user\":\"u\",\"password\":\"p\",\"projectName\":\"weaver\"")
                .getIntValue("status"));
        assertEquals("本次升级还没有覆盖文件" + TaskManager.commonTip, call("_downloadFileChangeLog", upTask, "").getString("message"));
        assertEquals("请先确认业务数据库已备份" + TaskManager.commonTip, call("_autoUpgrade", upTask, "").getString("message"));

        assertEquals("补丁包传输完成", call("_transferPackage", upTask, "").getString("message"));
        assertEquals(1, call("_dbBakVerify", upTask, "").getIntValue("status"));
        assertEquals("升级已开始", call("_autoUpgrade", upTask, "").getString("message"));
        await(() -> !upTask.isRunning());
        JSONObject stopped = call("_getUpgradeMessage", upTask, "");
        assertEquals("EXECUTE_SQL", stopped.getString("currentStep"));
        assertTrue(stopped.getString("errorMessage").startsWith("EXECUTE_SQL失败：1.sql执行失败：执行SQL失败：Table \"UP_MISSING\" not found"), stopped.getString("errorMessage"));

        assertEquals("表数据量必须是整数：many" + TaskManager.commonTip, call("_fastDealConfig", upTask, ",\"tableDataCount\":\"many\"").getString("message"));
        assertEquals(1, call("_fastDealConfig", upTask, ",\"assignTables\":\"up_flow_hist,up_missing\"").getIntValue("status"));
        SystemSetting.setProperty("kubectl.command", new File("stubs/bin/kubectl").getAbsolutePath());
        SystemSetting.setProperty("k8s.deploy.e10-front", "1");
        try {
            assertEquals(1, call("_continueExecute", upTask, "").getIntValue("status"));
            await(() -> !upTask.isRunning());
            assertEquals("PRODUCT_IMAGE失败：Kubernetes集群中e10-front的镜像更新失败", upTask.getFailedMessage());
        } finally {
            SystemSetting.setProperty("k8s.deploy.e10-front", "0");
        }
        call("_continueExecute", upTask, "");
        await(() -> !upTask.isRunning());
        assertEquals(Status.UPGRADE_SUCCESS, upTask.getStatus(), upTask.getFailedMessage());
        assertEquals("当前没有执行失败的升级步骤" + TaskManager.commonTip, call("_continueExecute", upTask, "").getString("message"));

        File backup = new File(GCONSTUClient.upgradeCenterPath, "backup/" + upTask.getTaskId());
        assertEquals("v2", read(dockerServer, "weaver-workflow-service/webapps/ROOT/index.jsp"));
        assertEquals("new", read(dockerServer, "weaver-workflow-service/webapps/ROOT/WEB-INF/lib/new.jar"));
        assertFalse(new File(dockerServer, "weaver-workflow-service/webapps/ROOT/WEB-INF/lib/old.jar").exists());
        assertFalse(new File(dockerServer, "weaver-workflow-service/sql").exists());
        assertEquals("v1", read(backup, "weaver-workflow-service/webapps/ROOT/index.jsp"));
        assertEquals("old", read(backup, "weaver-workflow-service/webapps/ROOT/WEB-INF/lib/old.jar"));
        assertEquals("new front", read(dockerServer, "front/nginx/build/front/index.html"));

        // a table whose name is only part of an assigned one is not filtered
        assertEquals("执行成功", jdbcTemplate.queryForObject("select message from UP_SQLEXECUTELOG where task_id = ? and exec_detail = ?",
                String.class, upTask.getTaskId(), "create index idx_up_flow on up_flow (id)"));
        try (Connection biz = DriverManager.getConnection("jdbc:h2:mem:upbiz", "sa", "")) {
            ResultSet rows = biz.createStatement().executeQuery("select count(*) from up_flow");
            rows.next();
            assertEquals(1, rows.getInt(1));
            assertTrue(biz.createStatement().executeQuery("select * from information_schema.indexes where index_name = 'IDX_UP_FLOW'").next());
        }
        assertEquals(5, count("select count(*) from UP_SQLEXECUTELOG where task_id = ?", upTask.getTaskId()));
        JSONArray skipped = call("_fastDealInfo", upTask, "").getJSONArray("data");
        assertEquals(2, skipped.size());
        assertEquals("insert into up_missing values(1)", skipped.getJSONObject(0).getString("execDetail"));
        assertEquals("过滤指定表up_missing", skipped.getJSONObject(0).getString("message"));

        String tag = jdbcTemplate.queryForObject("select tag_num from docker_image where image_name = 'weaver-workflow-service'", String.class);
        assertTrue(read(new File(HOME, "docker"), "pushed.txt").contains("registry.up:5000/weaver/weaver-workflow-service:" + tag + "\n"));
        assertTrue(read(new File(HOME, "docker"), "pushed.txt").contains("registry.up:5000/weaver/e10-front:" + tag + "\n"));

        JSONObject fileChange = call("_showSuccessInfo", upTask, "").getJSONArray("upgradeReport").getJSONObject(0);
        assertEquals("- 风险：【文件变动检查】不通过，共检测到3个文件在升级前已发生过变动；", fileChange.getString("reportMain"));
        assertEquals("[/opt/wf/b.jar]", fileChange.getJSONArray("reportDetail").getJSONObject(1).getString("content"));
        List<String> changeLog = call("_downloadFileChangeLog", upTask, "").getJSONArray("data").toJavaList(String.class);
        assertTrue(changeLog.contains("weaver-workflow-service(127.0.0.1) 删除 " + dockerServer + "/weaver-workflow-service/webapps/ROOT/WEB-INF/lib/old.jar"), changeLog.toString());
    }

    @Test
    void theImageRegistriesAreLoggedInToKeptAndOneIsTheMain() throws Exception {
        UpTask upTask = openTask("127.0.0.1");
        assertEquals("镜像仓库登录失败：Error: Cannot perform an interactive login from a non TTY device" + TaskManager.commonTip,
                call("_addImageRepository", upTask, ",\"host\":\"registry.one:5000\",\"projectName\":\"weaver\"").getString("message"));
        call("_addImageRepository", upTask, ",\"host\":\"https://registry.one:5000\",\"user\":\"u\",\"password\":\"p\",\"projectName\":\"weaver\"");
        call("_addImageRepository", upTask, ",\"host\":\"registry.two\",\"user\":\"u\",\"password\":\"p\",\"projectName\":\"e10\"");
        assertEquals("未找到镜像仓库：registry.three/e10" + TaskManager.commonTip,
                call("_setMainRepository", upTask, ",\"imageRepository\":\"registry.three/e10\"").getString("message"));
        assertEquals("registry.one:5000/weaver", call("_getImageRepositories", upTask, "").getString("mainRepository"));

        assertEquals(1, call("_setMainRepository", upTask, ",\"imageRepository\":\"registry.two/e10\"").getIntValue("status"));
        JSONObject repositories = call("_getImageRepositories", upTask, "");
        assertEquals("registry.two/e10", repositories.getString("mainRepository"));
        assertEquals("[\"registry.one:5000/weaver\",\"registry.two/e10\"]", repositories.getJSONArray("data").toJSONString());
    }

    @Test
    void anotherMachineTakesTheTaskOverWithItsReconnectCode() throws Exception {
        UpTask upTask = openTask("10.1.1.1");
        assertEquals("该升级任务由10.1.1.1发起，请先校验接回码" + TaskManager.commonTip, call("_reconnectUpgrade", upTask, "").getString("message"));
        assertEquals("接回码错误" + TaskManager.commonTip, call("_verifyReconnectUpgradeCode", upTask, ",\"reconnectUpgradeCode\":\"nope\"").getString("message"));
        String code = SecurityHelper.encrypt("RECONNECT_CODE_KEY_PLACEHOLDER", "10.1.1.1" + upTask.getTaskId());

        assertEquals(1, call("_verifyReconnectUpgradeCode", upTask, ",\"reconnectUpgradeCode\":\"" + code + "\"").getIntValue("status"));
        JSONObject back = call("_reconnectUpgrade", upTask, "");
        assertEquals("已接回升级任务", back.getString("message"));
        assertEquals("CREATE_TASK", back.getString("currentStep"));
        assertEquals("没有可导出的版本信息" + TaskManager.commonTip, call("_getDownloadVersionFileName", upTask, "").getString("message"));
    }

    @Test
    void theUpgradeOutsideContainersChecksThePackageAndSplitsTheServicesThenGoesOnAsTheContainerUpgrade() throws Exception {
        File zip = services();
        NacosUtil.publishConfig("up-im.properties", "DEFAULT_GROUP", "spring.datasource.url=jdbc:mysql://10.0.0.1:3306/e10\n"
                + "weaver.im.driver.url=jdbc:mysql://10.0.0.2:3306/im\n");
        registerServer("up-im", machineFor("127.0.0.1"), "weaver-im", "E10_MICRO", base + "/weaver-im", app.getAddress().getPort());
        jdbcTemplate.update("update server_info set data_id = 'up-im.properties' where id = 'up-im'");
        write(base, "weaver-workflow-service/version/version_weaver-workflow-service_10.0.1.properties", "");
        write(base, "front/mobile/version/version_e10-mobile_10.0.2.properties", "");
        UpTask upTask = openTask("127.0.0.1");
        String body = "{\"taskId\":\"" + upTask.getTaskId() + "\",\"pgFullPath\":\"" + zip + "\",\"serverIds\":\"[\\\"up-wf\\\",\\\"up-im\\\",\\\"up-front\\\"]\""
                + ",\"checkPackageInfo\":\"[{\\\"pgCode\\\":\\\"" + zip.getName().replace(".zip", "") + "\\\",\\\"checkCode\\\":\\\"%s\\\"}]\"}";

        assertEquals(1, batch("_weaverPackageUp", body).getIntValue("status"));
        assertEquals(Status.UPLOAD_PACKAGE, upTask.getStatus());
        assertEquals("请先校验补丁包", batch("_selectServers", body).getString("message"));
        assertEquals("补丁包校验失败,补丁包" + zip.getName() + "的校验码不正确", batch("_verifyCheckCode", String.format(body, "0")).getString("message"));
        assertEquals(1, batch("_verifyCheckCode", String.format(body, SecureUtil.md5(zip))).getIntValue("status"));
        JSONObject batches = batch("_selectServers", body).getJSONObject("batches");
        assertEquals(1, batches.getJSONArray("升级批次1").size());
        assertEquals("e10-front", batches.getJSONArray("升级批次1").getJSONObject(0).getString("serverName"));
        assertEquals(2, batches.getJSONArray("升级批次2").size());

        assertEquals("当前升级步骤SELECT_SERVERS不能执行该操作" + TaskManager.commonTip, call("_transferPackage", upTask, "").getString("message"));
        assertEquals("当前升级步骤SELECT_SERVERS不能执行该操作" + TaskManager.commonTip, call("_dbBakVerify", upTask, "").getString("message"));
        JSONObject checks = call("_checkdb", upTask, "");
        assertEquals("升级前检查不通过" + TaskManager.commonTip, checks.getString("message"));
        String imDb = checks.getJSONArray("data").stream().map(result -> ((JSONObject) result).getString("imDb")).filter(Objects::nonNull).findFirst().get();
        assertTrue(imDb.startsWith("连接E10数据库失败，检测到im数据库配置中的ip、端口号不一致"), imDb);
        String versions = call("_getDownloadVersionFileName", upTask, "").getString("fileName");
        assertTrue(read(new File(GCONSTUClient.versionInfoHisPath), versions)
                .contains("weaver-workflow-service(127.0.0.1)=version_weaver-workflow-service_10.0.1.properties\n"));
        assertTrue(read(new File(GCONSTUClient.versionInfoHisPath), versions).contains("e10-front(127.0.0.1)=version_e10-mobile_10.0.2.properties\n"));
    }

    @Test
    void onMysqlAStatementOnATableOfTableDataCountRowsIsSkippedAndEachLogNamesTheDatabase() throws Exception {
        try (Connection mysql = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", DB_USER, DB_PASSWORD)) {
            mysql.createStatement().execute("drop database if exists upbiz");
            mysql.createStatement().execute("create database upbiz");
            mysql.createStatement().execute("create table upbiz.up_flow(id int)");
            mysql.createStatement().execute("insert into upbiz.up_flow values(1)");
            UpTask upTask = checkedTask();
            NacosUtil.publishConfig("up-wf.properties", "DEFAULT_GROUP", "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/upbiz?useSSL=false\n"
                    + "spring.datasource.username=" + DB_USER + "\nspring.datasource.password=" + DB_PASSWORD + "\n");
            PropUtil.writeProperties(CloudConstant.upSqlRuleConfigPath, "tableDataCount", "1");
            call("_transferPackage", upTask, "");
            call("_dbBakVerify", upTask, "");
            call("_autoUpgrade", upTask, "");
            await(() -> !upTask.isRunning());

            assertEquals("表数据大于1", jdbcTemplate.queryForObject("select message from UP_SQLEXECUTELOG where task_id = ? and exec_detail = ?",
                    String.class, upTask.getTaskId(), "insert into up_flow values(1)"));
            assertEquals("[upbiz]", jdbcTemplate.queryForList("select distinct db_name from UP_SQLEXECUTELOG where task_id = ?", String.class, upTask.getTaskId()).toString());
        }
    }

    @Test
    void theTablesLargerThanTheSettingAreListedOnceForEachDatabaseFromItsOwnTablesOnPostgresqlAndMysql() throws Exception {
        containerHost();
        Files.write(upgradeSetting.toPath(), "containerType=k8s\nCHECK_TABLES_SIZE_GT_NGB=0\n".getBytes());
        nacos = NacosStandIn.start(0);
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        try (Connection mysql = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", DB_USER, DB_PASSWORD)) {
            mysql.createStatement().execute("create database if not exists upbig");
            mysql.createStatement().execute("create table if not exists upbig.up_big(id int)");
        }
        String[][] services = {{"up-pg", "postgresql://127.0.0.1:5432/postgres"}, {"up-pg2", "postgresql://127.0.0.1:5432/postgres"},
            {"up-my", "mysql://127.0.0.1:3306/upbig?useSSL=false"}};
        for (String[] service : services) {
            NacosUtil.publishConfig(service[0] + ".properties", "DEFAULT_GROUP", "spring.datasource.url=jdbc:" + service[1] + "\n"
                    + "spring.datasource.username=" + DB_USER + "\nspring.datasource.password=" + DB_PASSWORD + "\n");
            registerServer(service[0], machineFor("127.0.0.1"), "weaver-workflow-service", "E10_MICRO", base + "/" + service[0], 8211);
            jdbcTemplate.update("update server_info set data_id = ? where id = ?", service[0] + ".properties", service[0]);
        }

        List<JSONObject> big = call("_createTask", "{\"containerType\":\"docker\"}").getJSONArray("bigTableCheckInfo").toJavaList(JSONObject.class);
        assertEquals(1, big.stream().filter(t -> "pg_proc".equals(t.getString("tableName")) && "pg_catalog".equals(t.getString("tableSchema"))).count(), String.valueOf(big));
        assertEquals(1, big.stream().filter(t -> "up_big".equals(t.getString("tableName")) && "upbig".equals(t.getString("tableSchema"))).count(), String.valueOf(big));
        assertTrue(big.stream().noneMatch(t -> "mysql".equals(t.getString("tableSchema"))), String.valueOf(big));
    }

    @Test
    void outsideContainersABatchIsStoppedBeforeItsFilesAreOverwrittenAndStartedAgainAfterItsSqlUntilItListensWithoutAnImageRegistry() throws Exception {
        containerHost();
        File zip = services();
        FileUtils.deleteDirectory(dockerServer);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File wf = new File(base, "weaver-workflow-service");
        FileUtils.copyDirectory(appServerDir(port, ""), wf);
        write(wf, "webapps/ROOT/index.jsp", "v1");
        write(wf, "start.sh", read(wf, "start.sh").replace("nohup ", "sleep 2 && exec nohup "));
        for (String script : new String[]{"start", "stop"}) {
            Files.write(new File(wf, script + ".sh").toPath(), ("echo " + script + " $(cat webapps/ROOT/index.jsp) >> ops.log\n").getBytes(), StandardOpenOption.APPEND);
        }
        registerServer("up-wf", machineFor("127.0.0.1"), "weaver-workflow-service", "E10_MICRO", wf.getPath(), port);
        ServerAction.getInstance().startServer(Collections.singletonMap("id", "up-wf"));
        try {
            assertTrue(ServerAction.getInstance().awaitListening("up-wf", true, 30000));
            UpTask upTask = openTask("127.0.0.1");
            selectBatch(upTask, zip, "up-wf", "up-front");
            File start = new File(wf, "start.sh");
            File aside = new File(base, "start.sh");
            FileUtils.moveFile(start, aside);
            assertEquals("升级已开始", call("_autoUpgrade", upTask, "").getString("message"));
            await(() -> !upTask.isRunning());
            // without its start script the stopped service stops the step, until the script is there again
            assertTrue(upTask.getFailedMessage().endsWith("weaver-workflow-service(127.0.0.1)启动失败"), upTask.getFailedMessage());
            FileUtils.moveFile(aside, start);
            assertEquals(1, call("_continueExecute", upTask, "").getIntValue("status"));
            await(() -> !upTask.isRunning());

            assertEquals(Status.UPGRADE_SUCCESS, upTask.getStatus(), upTask.getFailedMessage());
            assertTrue(ServerAction.getInstance().awaitListening("up-wf", true, 0));
            assertEquals("v2", read(wf, "webapps/ROOT/index.jsp"));
            assertEquals("start v1\nstop v1\nstart v2\n", read(wf, "ops.log"));
        } finally {
            ServerAction.getInstance().stopServer(Collections.singletonMap("id", "up-wf"));
        }
    }

    // fault: two instances outside containers whose folders share their last name are each backed up into a folder of their own
    @Test
    void outsideContainersTwoFoldersOfOneNameAreEachBackedUpIntoTheirOwnFolder() throws Exception {
        containerHost();
        File zip = services();
        FileUtils.deleteDirectory(dockerServer);
        File[] folders = {new File(base, "a/weaver-workflow-service"), new File(base, "b/weaver-workflow-service")};
        for (int i = 0; i < folders.length; i++) {
            write(folders[i], "webapps/ROOT/index.jsp", "v1 " + i);
            write(folders[i], "webapps/ROOT/WEB-INF/lib/old.jar", "old " + i);
            jdbcTemplate.update("update server_info set server_dir = ? where id = ?", folders[i].getPath(), i == 0 ? "up-wf" : "up-wf2");
        }
        UpTask upTask = openTask("127.0.0.1");
        selectBatch(upTask, zip, "up-wf", "up-wf2");
        // the instances are down now, so there is nothing to stop or start
        app.stop(0);
        app = null;
        assertEquals("升级已开始", call("_autoUpgrade", upTask, "").getString("message"));
        await(() -> !upTask.isRunning());

        assertEquals(Status.UPGRADE_SUCCESS, upTask.getStatus(), upTask.getFailedMessage());
        File backup = new File(GCONSTUClient.upgradeCenterPath, "backup/" + upTask.getTaskId());
        for (String name : new String[]{"index.jsp", "old.jar"}) {
            List<String> kept = new ArrayList<>();
            for (File file : FileUtils.listFiles(backup, new NameFileFilter(name), TrueFileFilter.INSTANCE)) {
                kept.add(read(file.getParentFile(), name));
            }
            Collections.sort(kept);
            assertEquals(name.equals("old.jar") ? "[old 0, old 1]" : "[v1 0, v1 1]", kept.toString());
        }
        for (File folder : folders) {
            assertEquals("v2", read(folder, "webapps/ROOT/index.jsp"));
            assertFalse(new File(folder, "webapps/ROOT/WEB-INF/lib/old.jar").exists());
        }
    }

    @Test
    void theDuplicateJarsThatTheCheckOfAnSdkPackageFindsAreReportedAsHandled() throws Exception {
        File zip = services();
        write(base, "pg/ecology/public/replace/replaceRule.json", "{\"replaceItemList\":[{\"sourceJars\":[],\"condition\":\"\",\"deleteTargetJars\":{},\"addTargetJars\":[]},"
                + "{\"sourceJars\":[\"weaver-base-api\",\"weaver-sdk-core\"],\"condition\":\"weaver-base-api >= \\\"1.0\\\" && weaver-sdk-core >= \\\"1.0\\\"\","
                + "\"deleteTargetJars\":{\"commons-old\":\"commons-old < \\\"1.10\\\"\"},\"addTargetJars\":[]}]}");
        ZipUtil.zip(new File(base, "pg/ecology").getPath(), zip.getPath(), true);
        write(base, "weaver-workflow-service/webapps/ROOT/WEB-INF/lib/dup-1.0.jar", "1");
        write(base, "weaver-workflow-service/webapps/ROOT/WEB-INF/lib/dup-2.0.jar", "2");
        for (String jar : new String[]{"weaver-base-api-1.0.jar", "weaver-sdk-core-1.0.jar", "commons-old-1.9.jar"}) {
            write(base, "weaver-workflow-service/webapps/ROOT/WEB-INF/lib/" + jar, jar);
        }
        UpTask upTask = openTask("127.0.0.1");
        String body = "{\"taskId\":\"" + upTask.getTaskId() + "\",\"pgFullPath\":\"" + zip + "\",\"checkPackageInfo\":\"[{\\\"pgCode\\\":\\\""
                + zip.getName().replace(".zip", "") + "\\\",\\\"checkCode\\\":\\\"" + SecureUtil.md5(zip) + "\\\"}]\"}";
        assertEquals(1, batch("_weaverPackageUp", body).getIntValue("status"));
        assertEquals(1, batch("_verifyCheckCode", body).getIntValue("status"));

        JSONObject duplicates = new UpgradeReportUtil().loadUpgradeReport(upTask.getTaskId()).getJSONArray("upgradeReport").getJSONObject(0);
        assertEquals("- 风险：【jar包冲突检查】 升级过程中共检测到2项Jar包冲突,已自动处理；", duplicates.getString("reportMain"));
        // a rule on two hyphenated jars applies, and version 1.9 is older than 1.10
        UpPackageFile pg = upTask.getUpgradePackages().get(0);
        File[] sdkDelHis = new File(GCONSTUClient.unzipVersionTempPath + pg.getRootDir() + "_" + pg.getPgCode(), "weaver-workflow-service/change-info")
                .listFiles((dir, name) -> name.startsWith("del_his-sdk"));
        assertEquals(1, sdkDelHis.length);
        String delHis = read(sdkDelHis[0].getParentFile(), sdkDelHis[0].getName());
        assertTrue(delHis.contains("/WEB-INF/lib/commons-old-1.9.jar\n"), delHis);
    }

    @Test
    void aRobotThatCannotBeReachedStopsTheTransferWithTheCheckOfItsConnection() throws Exception {
        UpTask upTask = checkedTask();
        FileUtils.deleteDirectory(new File(dockerServer, "weaver-workflow-service"));
        jdbcTemplate.update("update server_info set machine_id = ? where id = 'up-wf'", machineFor("10.1.1.2"));
        try {
            assertEquals("TRANSFER_PACKAGE失败：连接代理出现异常！" + TaskManager.commonTip, call("_transferPackage", upTask, "").getString("message"));
        } finally {
            jdbcTemplate.update("delete from machine_info where ip = '10.1.1.2'");
        }
    }

    /**
     * Takes the package zip into the task as a batch upgrade of the servers, checks it, selects them and confirms the database.
     */
    private void selectBatch(UpTask upTask, File zip, String... serverIds) throws Exception {
        String body = "{\"taskId\":\"" + upTask.getTaskId() + "\",\"pgFullPath\":\"" + zip + "\",\"serverIds\":\"[\\\"" + String.join("\\\",\\\"", serverIds) + "\\\"]\""
                + ",\"checkPackageInfo\":\"[{\\\"pgCode\\\":\\\"" + zip.getName().replace(".zip", "") + "\\\",\\\"checkCode\\\":\\\"" + SecureUtil.md5(zip) + "\\\"}]\"}";
        for (String action : new String[]{"_weaverPackageUp", "_verifyCheckCode", "_selectServers"}) {
            assertEquals(1, batch(action, body).getIntValue("status"), action);
        }
        assertEquals(1, call("_checkdb", upTask, "").getIntValue("status"));
    }

    private JSONObject batch(String action, String body) throws Exception {
        return JSONObject.parseObject(postJson("emonitorBatchUp" + action + ".json", body).body());
    }
}
