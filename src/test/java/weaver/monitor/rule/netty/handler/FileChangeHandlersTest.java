package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;

/**
 * The file changes that robots report through the packet port.
 */
class FileChangeHandlersTest extends MonitorTestBase {

    private static String packet(String handler, String ip, String... body) {
        JSONObject data = new JSONObject();
        for (int i = 0; i < body.length; i += 2) {
            data.put(body[i], body[i + 1]);
        }
        JSONObject packet = new JSONObject();
        packet.put("handler", handler);
        packet.put("sign", ip);
        packet.put("ip", ip);
        packet.put("body", data);
        return packet.toJSONString();
    }

    private static String change(String filePath, String type) {
        return packet("FileMonitorHandler", "127.0.0.7", "fileName", new File(filePath).getName(), "filePath", filePath, "type", type,
                "timeStr", "2024-01-01 10:00:00", "serverId", "fm-1", "serverName", "weaver-fm", "ip", "127.0.0.7");
    }

    @Test
    void fileMonitorHandlerRecordsEachChangeOnceAndSkipsLogsAndTheWhiteList() throws Exception {
        System.setProperty("file.monitor.white.list.weaver-fm", "/opt/fm/white");
        try {
            sendLine(String.join("\n", change("/opt/fm/white/a.jar", "1"), change("/opt/fm/logs/app.log", "1"),
                    change("/opt/fm/lib/b.jar", "1"), change("/opt/fm/lib/b.jar", "1"), change("/opt/fm/front/build/version.properties", "1")));
            await(() -> count("select count(*) from watch_file_change where file_path = '/opt/fm/front/build/version.properties'") == 1);
        } finally {
            System.clearProperty("file.monitor.white.list.weaver-fm");
        }
        assertEquals(1, count("select count(*) from watch_file_change where file_path = '/opt/fm/lib/b.jar' and server_id = 'fm-1' and ip = '127.0.0.7'"));
        assertEquals(0, count("select count(*) from watch_file_change where file_path in ('/opt/fm/white/a.jar', '/opt/fm/logs/app.log')"));
        String changeDate = jdbcTemplate.queryForObject("select change_date from watch_file_change where file_path = '/opt/fm/lib/b.jar'", String.class);
        assertNotEquals("2024-01-01 10:00:00", changeDate.substring(0, 19));
    }

    @Test
    void duringAnUpgradeOnlyTheGatewayChangesAreRecorded() throws Exception {
        jdbcTemplate.update("merge into up_task(task_id, status) key(task_id) values('up-fm', 'OVERWRITE_FILE')");
        try {
            sendLine(String.join("\n", change("/opt/fm/lib/up.jar", "1"), change("/opt/fm/gateway/lib/up.jar", "1")));
            await(() -> count("select count(*) from watch_file_change where file_path = '/opt/fm/gateway/lib/up.jar'") == 1);
        } finally {
            jdbcTemplate.update("delete from up_task where task_id = 'up-fm'");
        }
        assertEquals(0, count("select count(*) from watch_file_change where file_path = '/opt/fm/lib/up.jar'"));
    }

    private static String secondev(File file, String md5, String type, String ip) {
        return packet("SecondevFileHandler", ip, "filePath", file.getPath(), "md5sum", md5, "serverName", "weaver-ecode-service",
                "type", type, "ip", ip, "timeStr", "2024-01-01 10:00:00", "fileName", file.getName(), "serverId", "sd-ecode");
    }

    @Test
    void secondevFileHandlerCopiesAChangeOnceAndDeletesADeletedFileEverywhere() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        File share = Files.createTempDirectory("share").toFile();
        File jar = new File(share, "lib/c.jar");
        FileUtils.writeStringToFile(jar, "c1", StandardCharsets.UTF_8);
        File other = new File(share, "lib/d.jar");
        FileUtils.writeStringToFile(other, "d1", StandardCharsets.UTF_8);
        File outside = Files.createTempFile("outside", ".jar").toFile();
        SecondevUtil.setValueByKey("sharePath", share.getPath());
        SecondevUtil.setValueByKey("fileMonitor", "1");
        registerServer("sd-ecode", machineFor("127.0.0.1"), "weaver-ecode-service", "E10_MICRO", share.getPath(), 8112);
        try {
            sendLine(String.join("\n", secondev(jar, SecureUtil.md5(jar), "1", "127.0.0.1"), secondev(jar, SecureUtil.md5(jar), "1", "127.0.0.1"),
                    secondev(outside, SecureUtil.md5(outside), "1", "127.0.0.1"), secondev(other, SecureUtil.md5(other), "1", "127.0.0.1")));
            await(() -> count("select count(*) from secondev_file_log where file_path = ?", other.getPath()) == 1);
            assertEquals(1, count("select count(*) from secondev_file_log where file_path = ?", jar.getPath()));
            assertEquals(0, count("select count(*) from secondev_file_log where file_path = ?", outside.getPath()));
            File copy = new File(HOME, "secondevBack/lib/c.jar");
            assertEquals("c1", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
            assertEquals("n", jdbcTemplate.queryForObject("select init_flag from secondev_server_init where server_name = 'weaver-ecode-service'", String.class));

            sendLine(secondev(jar, "", "2", "127.0.0.9"));
            await(() -> count("select count(*) from secondev_file_log where file_path = ? and type = '2'", jar.getPath()) == 1);
            assertFalse(copy.exists());
            assertFalse(jar.exists());
            assertEquals(0, count("select count(*) from secondev_file_info where file_path = ?", jar.getPath()));
        } finally {
            jdbcTemplate.update("delete from server_info where id = 'sd-ecode'");
        }
    }

    @Test
    void theRobotRemovesTheFilesDeletedOnAnotherNode() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        File file = Files.createTempFile("secondev", ".jar").toFile();
        String list = JSON.toJSONString(Arrays.asList(file.getPath(), file.getPath() + ".none"));
        JSONObject answer = JSON.parseObject(HttpClient.doPostSecurity("removeSecondevFile", "e-monitor-robot-e10", "127.0.0.1",
                Collections.singletonMap("filePath", list), 21600000, 15000));
        assertEquals(Collections.singletonList(file.getPath()), answer.getJSONArray("data"));
        assertFalse(file.exists());
    }
}
