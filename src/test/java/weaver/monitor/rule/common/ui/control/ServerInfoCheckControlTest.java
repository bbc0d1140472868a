package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;

/**
 * The server-info check control, through the web port.
 */
class ServerInfoCheckControlTest extends MonitorTestBase {

    @Test
    void checkConfirmAlterRecordsTheProcessingStatus() throws Exception {
        jdbcTemplate.update("merge into server_info_check(id, processing_status) key(id) values('c-1', 0)");
        JSONObject answer = JSON.parseObject(postJson("check_confirm_alter.json", "{\"id\":\"c-1\",\"processingStatus\":2}").body());
        assertEquals(true, answer.get("status"));
        assertEquals(true, answer.get("data"));
        assertEquals(2, count("select processing_status from server_info_check where id = 'c-1'"));
    }

    @Test
    void testCompactH2CompactsAndTheMonitorGoesOnServing() throws Exception {
        JSONObject answer = JSON.parseObject(postJson("test_compact_h2.json", "{}").body());
        assertEquals("收缩h2文件:成功!", answer.get("data"));
        assertEquals(1, count("select count(*) from monitor_user where username = 'admin'"));
        jdbcTemplate.update("merge into server_info_check(id, processing_status) key(id) values('c-2', 0)");
        assertEquals(true, JSON.parseObject(postJson("check_confirm_alter.json", "{\"id\":\"c-2\",\"processingStatus\":1}").body()).get("data"));
    }
}
