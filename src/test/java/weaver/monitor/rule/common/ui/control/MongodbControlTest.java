package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weaver.mongodb.tools.MongodbInit;

import java.io.File;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * The MongoDB script control, through the web port.
 */
class MongodbControlTest extends MonitorTestBase {

    private static final File SCRIPTS = new File(InstallConstant.PACKAGE_PATH + "mongodbScript");

    private void imTask(String taskId, String script) {
        FileUtil.writeUtf8String("weaver.im.mongodb.ip=127.0.0.1\nweaver.im.mongodb.port=27017\nweaver.im.mongodb.user=im\n"
                + "weaver.im.mongodb.pwd=secret\nweaver.im.mongodb.name=im_" + taskId + "\n",
                InstallConstant.NACOS_FILE_PATH + taskId + "-im/weaver-im.properties");
        jdbcTemplate.update("merge into server_machine(id, task_id, server_name, server_type, status) key(id) values(?, ?, 'weaver-im', "
                + "'E10_MICRO', 1)", "im-" + taskId, taskId);
        FileUtil.del(SCRIPTS);
        FileUtil.writeUtf8String(script, new File(SCRIPTS, "001_message.js"));
    }

    @Test
    void initMongoScriptRunsTheScriptsOnceForTheTask() throws Exception {
        imTask("t-im", "db.getCollection(\"message\").createIndex({\"time\": 1});\n");
        JSONObject answer = JSON.parseObject(postJson("initMongoScript.json", "{\"taskId\":\"t-im\"}").body());
        assertEquals(true, answer.get("status"), answer.toJSONString());
        assertTrue(MongodbInit.RUN.contains("im_t-im " + new File(SCRIPTS, "001_message.js").getAbsolutePath()));
        assertEquals(1, count("select count(*) from server_install_step where task_id = 't-im' and step = 'initMongoScript'"));
    }

    @Test
    void aScriptThatFailsFailsTheStepAndLeavesItOpen() throws Exception {
        imTask("t-im-bad", "db.getCollection(\"message\").createIndex({\"time\": 1);\n");
        JSONObject answer = JSON.parseObject(postJson("initMongoScript.json", "{\"taskId\":\"t-im-bad\"}").body());
        assertEquals(false, answer.get("status"));
        assertEquals("mongodb脚本执行失败", answer.get("msg"));
        assertEquals(0, count("select count(*) from server_install_step where task_id = 't-im-bad'"));
    }
}
