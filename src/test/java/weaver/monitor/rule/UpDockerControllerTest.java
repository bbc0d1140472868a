package weaver.monitor.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.upgrade.microup.TaskManager;

/**
 * The container upgrade through the web port: creating a task, and actions out of step.
 */
class UpDockerControllerTest extends MonitorTestBase {

    private JSONObject call(String action, String body) throws Exception {
        return JSONObject.parseObject(postJson("emonitorUp" + action + ".json", body).body());
    }

    @Test
    void aTaskIsCreatedOnceAndAnActionOutOfStepIsRefusedWithTheTip() throws Exception {
        JSONObject noType = call("_createTask", "{}");
        assertEquals(0, noType.getIntValue("status"));
        assertEquals("未识别的升级类型" + TaskManager.commonTip, noType.getString("message"));

        JSONObject created = call("_createTask", "{\"containerType\":\"docker\"}");
        assertEquals(1, created.getIntValue("status"));
        String taskId = created.getString("taskId");
        assertNotNull(taskId);
        assertEquals("k8s", created.getString("deployTye"));
        try {
            assertEquals(taskId, call("_createTask", "{\"containerType\":\"k8s\"}").getString("taskId"));

            JSONObject outOfStep = call("_verifyCheckCode", "{\"taskId\":\"" + taskId + "\"}");
            assertEquals(0, outOfStep.getIntValue("status"));
            assertEquals("CREATE_TASK", outOfStep.getString("step"));
            assertEquals(taskId, outOfStep.getString("taskId"));
            assertTrue(outOfStep.getString("message").endsWith(TaskManager.commonTip));

            JSONObject unknownTask = call("_startUpgrade", "{\"taskId\":\"none\"}");
            assertEquals(0, unknownTask.getIntValue("status"));
        } finally {
            assertEquals(1, call("_clearUpTask", "{\"taskId\":\"" + taskId + "\"}").getIntValue("status"));
        }
        assertEquals(0, call("_verifyCheckCode", "{\"taskId\":\"" + taskId + "\"}").getIntValue("status"));
    }
}
