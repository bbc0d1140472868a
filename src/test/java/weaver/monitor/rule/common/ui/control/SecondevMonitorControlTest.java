package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;

/**
 * The second-development monitor's page operations, as the logged-in admin.
 */
class SecondevMonitorControlTest extends MonitorTestBase {

    private JSONObject post(String operation, String body) throws Exception {
        return JSON.parseObject(postJson(operation, body).body());
    }

    private JSONObject config() throws Exception {
        return post("secondevConfig.json", "{}").getJSONObject("data");
    }

    @AfterEach
    void clean() {
        jdbcTemplate.update("delete from server_info where id like 'sdc-%'");
    }

    @Test
    void switchingOnTakesInTheChangesThatTheRobotReports() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        File share = Files.createTempDirectory("share").toFile();
        File jar = new File(share, "lib/custom.jar");
        FileUtils.writeStringToFile(jar, "v1", StandardCharsets.UTF_8);
        String packet = "{\"handler\":\"SecondevFileHandler\",\"sign\":\"127.0.0.1\",\"ip\":\"127.0.0.1\",\"body\":{\"filePath\":\"" + jar.getPath()
                + "\",\"md5sum\":\"" + SecureUtil.md5(jar) + "\",\"serverName\":\"weaver-ecode-service\",\"type\":\"1\",\"ip\":\"127.0.0.1\","
                + "\"timeStr\":\"2024-01-01 10:00:00\",\"fileName\":\"custom.jar\",\"serverId\":\"sdc-ecode\"}}";
        assertEquals(true, JSON.parse(postJson("updateConfig.json", "{\"type\":\"sharePath\",\"types\":\"" + share.getPath() + "\"}").body()));

        post("switchSecondFileMonitor.json", "{\"type\":\"stop\"}");
        sendLine(packet);
        Thread.sleep(500);
        assertEquals(0, count("select count(*) from secondev_file_log where file_path = ?", jar.getPath()));

        assertTrue(post("switchSecondFileMonitor.json", "{\"type\":\"start\"}").getBooleanValue("status"));
        assertEquals("1", config().getString("fileMonitor"));
        sendLine(packet);
        await(() -> count("select count(*) from secondev_file_log where file_path = ?", jar.getPath()) == 1);
        assertEquals("v1", FileUtils.readFileToString(new File(HOME, "secondevBack/lib/custom.jar"), StandardCharsets.UTF_8));
    }

    @Test
    void syncAndPushPutTheMonitorsCopyIntoTheShare() throws Exception {
        File share = Files.createTempDirectory("share").toFile();
        registerServer("sdc-ecode", machineFor("127.0.0.1"), "weaver-ecode-service", "E10_MICRO", share.getPath(), 8111);
        postJson("updateConfig.json", "{\"type\":\"sharePath\",\"types\":\"" + share.getPath() + "\"}");
        File back = new File(HOME, "secondevBack");
        FileUtils.writeStringToFile(new File(back, "conf/a.xml"), "<a/>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(back, "lib/b.jar"), "b", StandardCharsets.UTF_8);

        assertTrue(post("pushSecondev.json", "{\"type\":\"xml\"}").getBooleanValue("status"));
        assertEquals("<a/>", FileUtils.readFileToString(new File(share, "conf/a.xml"), StandardCharsets.UTF_8));
        assertFalse(new File(share, "lib/b.jar").exists());

        assertTrue(post("secondenSyncFile.json", "{}").getBooleanValue("status"));
        assertEquals("b", FileUtils.readFileToString(new File(share, "lib/b.jar"), StandardCharsets.UTF_8));
        assertEquals(SecureUtil.md5("b"), jdbcTemplate.queryForObject("select md5 from secondev_file_info where file_path = ?",
                String.class, new File(share, "lib/b.jar").getPath()));

        post("clearSecBackDir.json", "{}");
        assertFalse(back.exists());
    }

    @Test
    void beforeARestartTheNamedServerGetsTheCopy() throws Exception {
        File share = Files.createTempDirectory("share").toFile();
        registerServer("sdc-sec", machineFor("127.0.0.1"), "weaver-secondev-service", "E10_MICRO", share.getPath(), 8113);
        postJson("updateConfig.json", "{\"type\":\"sharePath\",\"types\":\"" + share.getPath() + "\"}");
        FileUtils.writeStringToFile(new File(HOME, "secondevBack/lib/r.jar"), "r", StandardCharsets.UTF_8);
        String server = "{\"name\":\"weaver-secondev-service\",\"ip\":\"127.0.0.1\"}";

        assertEquals(true, JSON.parse(postJson("beforeRestartCheck.json", server).body()));
        assertEquals("r", FileUtils.readFileToString(new File(share, "lib/r.jar"), StandardCharsets.UTF_8));

        assertTrue(post("restartSecondev.json", "{}").getBooleanValue("status"));
        assertEquals(0, count("select count(*) from secondev_server_init where server_name = 'null'"));
        assertTrue(post("restartSecondev.json", server).getBooleanValue("status"));
        assertEquals("y", jdbcTemplate.queryForObject("select init_flag from secondev_server_init where server_name = 'weaver-secondev-service' and ip = '127.0.0.1'", String.class));
    }

    @Test
    void theTestAsksEveryCodeServiceNodeForItsShare() throws Exception {
        File share = Files.createTempDirectory("share").toFile();
        postJson("updateConfig.json", "{\"type\":\"sharePath\",\"types\":\"" + share.getPath() + "\"}");
        assertFalse(post("secondevTest.json", "{}").getBooleanValue("status"));
        registerServer("sdc-ecode", machineFor("127.0.0.1"), "weaver-ecode-service", "E10_MICRO", share.getPath(), 8111);
        assertTrue(post("secondevTest.json", "{}").getBooleanValue("status"));
        postJson("updateConfig.json", "{\"type\":\"sharePath\",\"types\":\"" + share.getPath() + "/none\"}");
        JSONObject failed = post("secondevTest.json", "{}");
        assertFalse(failed.getBooleanValue("status"));
        assertTrue(failed.getString("msg").contains("127.0.0.1 has no " + share.getPath() + "/none"));
    }

    @Test
    void theConfigIsReadUpdatedAndDeleted() throws Exception {
        postJson("updateConfig.json", "{\"type\":\"sharePath\",\"types\":\"/data/share\"}");
        postJson("updateConfig.json", "{\"type\":\"fileMonitor\",\"types\":\"1\"}");
        assertEquals("/data/share", config().getString("sharePath"));
        post("delConfigByKey.json", "{\"type\":\"sharePath\"}");
        assertFalse(config().containsKey("sharePath"));
        assertEquals("1", config().getString("fileMonitor"));
        post("deleteConfig.json", "{}");
        assertTrue(config().isEmpty());
        assertFalse(new File(HOME, "conf/secondev.properties").exists());
    }

    @Test
    void aSwitchWithoutItsTypeFails() throws Exception {
        JSONObject answer = post("switchSecondFileMonitor.json", "{}");
        assertFalse(answer.getBooleanValue("status"));
        assertEquals("参数异常", answer.getString("msg"));
    }
}
