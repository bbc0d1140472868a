package weaver.monitor.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import standin.license.LicenseServerStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.upgrade.microup.TaskManager;

/**
 * The upgrade tools through the web port: the database test tool, the sharding manager and the AI
 * licence info.
 */
class UpToolsControllerTest extends MonitorTestBase {

    private JSONObject call(String action, String body) throws Exception {
        return JSONObject.parseObject(postJson("emonitorUp" + action + ".json", body).body());
    }

    @Test
    void databaseTestToolRunsWithItsParametersOnTheMonitorsDatabase() throws Exception {
        assertEquals("1", call("_uptools_getDBTestToolsAvailable", "{}").getString("available"));
        JSONObject run = call("_uptools_getDBTestWithParams", "{\"testCount\":25}");
        assertEquals(1, run.getIntValue("status"));
        assertEquals(25, run.getJSONObject("result").getIntValue("readCount"));
        assertEquals(0, count("select count(1) from up_db_test"));
        assertEquals(25, call("_uptools_getDBTestResult", "{}").getJSONObject("result").getIntValue("testCount"));

        assertEquals(1, call("_uptools_closeDBTestTools", "{}").getIntValue("status"));
        JSONObject none = call("_uptools_getDBTestResult", "{}");
        assertEquals(0, none.getIntValue("status"));
        assertTrue(none.getString("message").endsWith(TaskManager.commonTip));
        assertEquals(0, call("_uptools_getDBTestWithParams", "{\"testCount\":\"x\"}").getIntValue("status"));
    }

    @Test
    void shardingManagerKeepsItsEntriesAndRefusesAnEmptyRequiredField() throws Exception {
        assertEquals("1", call("_uptools_getShardingManagerAvailable", "{}").getString("available"));
        assertEquals(1, call("_uptools_saveShardingInfo",
                "{\"tableName\":\"orders\",\"shardingColumn\":\"user_id\",\"shardingNum\":4}").getIntValue("status"));
        assertEquals(0, call("_uptools_saveShardingInfo",
                "{\"tableName\":\"\",\"shardingColumn\":\"user_id\",\"shardingNum\":4}").getIntValue("status"));
        JSONArray list = call("_uptools_getShardingInfoList", "{}").getJSONArray("data");
        assertEquals(1, list.size());
        String id = list.getJSONObject(0).getString("id");

        assertEquals(1, call("_uptools_updateShardingInfo", "{\"id\":" + id
                + ",\"tableName\":\"orders\",\"shardingColumn\":\"order_id\",\"shardingNum\":8}").getIntValue("status"));
        JSONObject entry = call("_uptools_getShardingInfoList", "{}").getJSONArray("data").getJSONObject(0);
        assertEquals("order_id", entry.getString("shardingColumn"));
        assertEquals(8, entry.getIntValue("shardingNum"));

        assertEquals(1, call("_uptools_deleteShardingInfo", "{\"id\":" + id + "}").getIntValue("status"));
        assertEquals(0, call("_uptools_deleteShardingInfo", "{\"id\":" + id + "}").getIntValue("status"));
        assertEquals(0, count("select count(1) from up_sharding_info"));
        assertEquals(1, call("_uptools_closeUpShardingManagerTools", "{}").getIntValue("status"));
    }

    // fault: an action that is none of the tools' answers a failure with the common tip, not a server error
    @Test
    void anUnknownToolActionAnswersAFailureWithTheCommonTip() throws Exception {
        JSONObject answer = call("_uptools_nothing", "{}");
        assertEquals(0, answer.getIntValue("status"));
        assertTrue(answer.getString("message").endsWith(TaskManager.commonTip));
    }

    @Test
    void aiLicenceInfoIsRefusedByTheLicenceServer() throws Exception {
        HttpServer licence = LicenseServerStandIn.start(0);
        System.setProperty("license.server.url", "http://127.0.0.1:" + licence.getAddress().getPort() + "/license");
        try {
            JSONObject answer = call("_uptools_getLicenseInfo4AI", "{}");
            assertEquals(0, answer.getIntValue("status"));
            assertEquals(null, answer.get("licenseInfo"));
        } finally {
            System.clearProperty("license.server.url");
            licence.stop(0);
        }
    }
}
