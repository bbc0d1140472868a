package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Sends the state of the installations under way to the resource center's page.
 */
public class SendInstallMsg {

    /**
     * The target page of the resource center.
     */
    public static final String TARGET_PAGE = "resourceCenter";

    /**
     * Sends, for each unfinished installation (server_install_task, status not 4), {taskId,
     * status, servers: its servers of the installation plan}.
     */
    public static void sendAllMsg() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for (Map<String, Object> task : jdbcTemplate.queryForList("select * from server_install_task where status is null or status <> 4")) {
            JSONObject message = new JSONObject();
            message.put("taskId", task.get("id"));
            message.put("status", task.get("status"));
            message.put("servers", jdbcTemplate.queryForList("select * from server_machine where deleted = 0 and task_id = ? order by server_name",
                    task.get("id")));
            SendWsProcessor.getInstance().sendWebsocket(TARGET_PAGE, message.toJSONString());
        }
    }
}
