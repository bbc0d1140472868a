package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * The container installation control, through the web port, with the docker stand-in.
 */
class InstallContainerControlTest extends MonitorTestBase {

    private static final File DOCKER = new File(HOME, "docker");

    private JSONObject post(String operation, String body) throws Exception {
        return JSON.parseObject(postJson(operation, body).body());
    }

    private void setHarbor(String taskId) throws Exception {
        machineFor("127.0.0.1");
        jdbcTemplate.update("merge into server_install_task(id, status) key(id) values(?, 1)", taskId);
        JSONObject answer = post("setHarborInfo.json", "{\"host\":\"https://registry.test/\",\"user\":\"dev\",\"password\":\"it's\","
                + "\"projectName\":\"e10\",\"taskId\":\"" + taskId + "\"}");
        assertEquals(true, answer.get("status"), answer.toJSONString());
    }

    private static Properties standIn(String file) throws Exception {
        Properties properties = new Properties();
        File f = new File(DOCKER, file);
        if (f.isFile()) {
            properties.load(Files.newInputStream(f.toPath()));
        }
        return properties;
    }

    @Test
    void harborSettingsAreSavedReadBackAndLoggedInTo() throws Exception {
        setHarbor("t-harbor");
        JSONObject data = post("getHarborInfo.json", "{}").getJSONObject("data");
        assertEquals("registry.test/e10", data.get("host"));
        assertEquals("dev", data.get("user"));
        assertEquals("it's", data.get("password"));
        assertEquals("e10", data.get("projectName"));
        assertEquals("dev", standIn("logins.properties").get("registry.test"));
        assertEquals(1, count("select is_container from server_install_task where id = 't-harbor'"));
    }

    @Test
    void makingImagesLoadsTheBaseImageThenBuildsAndPushesEachService() throws Exception {
        setHarbor("t-images");
        imageArchive(new File(InstallConstant.PACKAGE_PATH + "images/base/base.tar"), "\"e10-base:1.0\"", "opt/base.txt", "base");
        new File(InstallConstant.PACKAGE_PATH + "dockerfile").mkdirs();
        Files.write(new File(InstallConstant.PACKAGE_PATH + "dockerfile/Dockerfile").toPath(),
                "FROM e10-base:1.0\nCOPY . /app\n".getBytes(StandardCharsets.UTF_8));
        File startup = new File(InstallConstant.DOCKER_ECOLOGY + "/weaver-demo-service/bin/startup.sh");
        startup.getParentFile().mkdirs();
        Files.write(startup.toPath(), "exit 0\n".getBytes(StandardCharsets.UTF_8));
        jdbcTemplate.update("merge into server_machine(id, task_id, server_name, server_type, status) key(id) values('sm-demo', 't-images', "
                + "'weaver-demo-service', 'E10_MICRO', 1)");

        JSONObject answer = post("makingImages.json", "{\"taskId\":\"t-images\"}");

        assertEquals(true, answer.get("status"), answer.toJSONString());
        assertTrue(new String(Files.readAllBytes(new File(DOCKER, "pushed.txt").toPath()), StandardCharsets.UTF_8)
                .contains("registry.test/e10/weaver-demo-service:latest"));
        assertFalse(startup.exists());
        assertEquals(2, count("select count(*) from server_install_step where task_id = 't-images' and step in ('makingImages', 'loadBaseImages')"));
    }
}
