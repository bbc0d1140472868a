package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.ui.services.mc.MCHelper;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.secondDev.warn.RecordingWarnWay;

/**
 * The warn center's page operations, as the logged-in admin.
 */
class WarnCenterControlTest extends MonitorTestBase {

    private JSONObject post(String operation, String body) throws Exception {
        return JSON.parseObject(postJson(operation, body).body());
    }

    @AfterEach
    void clean() {
        jdbcTemplate.update("delete from warn_option");
        jdbcTemplate.update("delete from warn_way_info where id in ('9', '10')");
        jdbcTemplate.update("delete from server_info where id = 'wc-dump'");
    }

    private String idOf(String warnName) {
        return jdbcTemplate.queryForObject("select id from warn_option where warn_name = ?", String.class, warnName);
    }

    @Test
    void optionsAreAddedListedChangedTurnedOffAndOnAndDeleted() throws Exception {
        assertTrue(post("wc_addWarnOption.json", "{\"id\":\"mine\",\"warnName\":\"disk-wc\",\"datasourceId\":\"4\",\"category\":4,"
                + "\"warnWayId\":\"1,2\",\"highThreshold\":90,\"enable\":1}").getBooleanValue("data"));
        String id = idOf("disk-wc");
        assertFalse("mine".equals(id));

        JSONObject listed = post("wc_queryAllWarnOptions.json", "{}").getJSONArray("data").getJSONObject(0);
        assertEquals("服务器磁盘空间使用率(%)", listed.getJSONObject("monitorDataSource").getString("datasourceName"));
        assertEquals(2, listed.getJSONArray("warnWay").size());

        String query = "{\"enable\":%d,\"category\":\"1\",\"warnWay\":\"2\",\"page\":1,\"rows\":10}";
        JSONObject page = post("wc_queryWarnOptions.json", String.format(query, 1)).getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        assertEquals(id, page.getJSONArray("records").getJSONObject(0).getString("id"));
        assertTrue(post("wc_addWarnOption.json", "{\"warnName\":\"disk-wc10\",\"datasourceId\":\"4\",\"category\":4,"
                + "\"warnWayId\":\"10\",\"highThreshold\":90,\"enable\":1}").getBooleanValue("data"));
        JSONObject byWayOne = post("wc_queryWarnOptions.json", "{\"enable\":1,\"category\":\"1\",\"warnWay\":\"1\",\"page\":1,\"rows\":10}")
                .getJSONObject("data");
        assertEquals(1, byWayOne.getIntValue("total"));
        assertEquals(id, byWayOne.getJSONArray("records").getJSONObject(0).getString("id"));
        assertTrue(post("wc_deleteWarnOption.json", "{\"ids\":\"" + idOf("disk-wc10") + "\"}").getBooleanValue("data"));

        assertTrue(post("wc_changeWarnOption.json", "{\"id\":\"" + id + "\",\"highThreshold\":80}").getBooleanValue("data"));
        assertEquals(80, count("select high_threshold from warn_option where id = ?", id));

        assertTrue(post("wc_turnOffWarnOption.json", "{\"ids\":\"" + id + "\"}").getBooleanValue("data"));
        assertEquals(0, post("wc_queryWarnOptions.json", String.format(query, 1)).getJSONObject("data").getIntValue("total"));
        assertEquals(1, post("wc_queryWarnOptions.json", String.format(query, 0)).getJSONObject("data").getIntValue("total"));
        assertTrue(post("wc_turnOnWarnOption.json", "{\"ids\":\"" + id + "\"}").getBooleanValue("data"));
        assertEquals(1, count("select enable from warn_option where id = ?", id));

        assertEquals(id, post("wc_queryWarnOptionById.json", "{\"id\":\"" + id + "\"}").getJSONObject("data").getString("id"));
        assertTrue(post("wc_deleteWarnOption.json", "{\"ids\":\"" + id + "\"}").getBooleanValue("data"));
        assertEquals(0, post("wc_queryAllWarnOptions.json", "{}").getJSONArray("data").size());
    }

    @Test
    void dataSourcesAndWaysAreListedAndADataSourceChosen() throws Exception {
        jdbcTemplate.update("insert into warn_way_info(id, name, class_name) values('9', 'class_recording', ?), ('10', 'class_gone', ?)",
                RecordingWarnWay.class.getName(), "weaver.monitor.secondDev.warn.Gone");
        File conf = new File(HOME, "conf");
        conf.mkdirs();
        Properties categories = new Properties();
        categories.setProperty("服务器磁盘空间使用率(%)", "5");
        try (OutputStream out = new FileOutputStream(new File(conf, "defaultWarnCategory.properties"))) {
            categories.store(out, null);
        }

        assertEquals(8, post("wc_queryAllMonitorDataSources.json", "{}").getJSONArray("data").size());
        JSONArray ways = post("wc_queryAllWarnWay.json", "{}").getJSONArray("data");
        assertEquals(5, ways.size());
        assertTrue(ways.toJSONString().contains("class_recording"));
        assertEquals("5", post("wc_chooseMonitorDataSource.json", "{\"id\":\"4\"}").getString("data"));
    }

    @Test
    void theWarningSettingIsChanged() throws Exception {
        try {
            assertTrue(post("wc_updateWaringSetting.json", "{\"id\":1,\"openStatus\":false,\"autoRestart\":false,\"mixNode\":2,"
                    + "\"runtime\":5000,\"runtimeNum\":2}").getBooleanValue("data"));
            assertEquals(2, count("select mix_node from waring_setting where id = 1"));
            assertEquals(5000, count("select runtime from waring_setting where id = 1"));
            assertEquals(2, count("select runtime_num from waring_setting where id = 1"));
        } finally {
            jdbcTemplate.update("update waring_setting set mix_node = null, runtime = 20000, runtime_num = 3 where id = 1");
        }
    }

    @Test
    void aPushedMessageGoesOutThroughEachWay() throws Exception {
        jdbcTemplate.update("insert into warn_way_info(id, name, class_name) values('9', 'class_recording', ?)", RecordingWarnWay.class.getName());
        JSONObject sent = post("wc_pushOtherMsg.json", "{\"warnTitle\":\"outside\",\"ip\":\"127.0.0.31\",\"warnInfo\":\"pushed-wc\","
                + "\"warnLevel\":2}").getJSONObject("data");
        for (String way : new String[]{"weixin_way", "sms_way", "im_way", "email_way", "class_recording"}) {
            assertEquals("ok", sent.getString(way));
        }
        assertTrue(SentMessage.SENT.contains("MID 127.0.0.31 pushed-wc"));
        assertTrue(MCHelper.SENT.contains("2 pushed-wc") && MCHelper.SENT.contains("3 pushed-wc") && MCHelper.SENT.contains("4 pushed-wc"));
        assertTrue(RecordingWarnWay.SENT.contains("pushed-wc"));
    }

    @Test
    void aPushAskingForThreadsDumpsThoseOfItsServer() throws Exception {
        registerServer("wc-dump", machineFor("127.0.0.1"), "weaver-wc-dump", "E10_MICRO", "/tmp", 18081);
        jdbcTemplate.update("update server_info set pid = ? where id = 'wc-dump'", ProcessHandle.current().pid());
        post("wc_pushOtherMsg.json", "{\"warnTitle\":\"outside\",\"ip\":\"127.0.0.1\",\"warnInfo\":\"dump-wc\",\"warnLevel\":1,"
                + "\"outputThreadLog\":true,\"serverName\":\"weaver-wc-dump\"}");
        assertTrue(count("select count(*) from CONCURRENT_INFO where SERVERID = 'wc-dump' and THREAD_COUNT > 0") > 0);
    }

    @Test
    void aMissingIdIsRefused() throws Exception {
        assertFalse(post("wc_chooseMonitorDataSource.json", "{}").getBooleanValue("status"));
        assertFalse(post("wc_turnOnWarnOption.json", "{}").getBooleanValue("status"));
    }
}
