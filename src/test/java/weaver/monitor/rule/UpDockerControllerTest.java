package weaver.monitor.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.license.LicenseServerStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.upgrade.microup.TaskManager;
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
}
