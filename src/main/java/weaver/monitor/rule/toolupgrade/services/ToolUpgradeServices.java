package weaver.monitor.rule.toolupgrade.services;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.util.SpringContextUtil;

public class ToolUpgradeServices {

    /**
     * One page (pageSize rows, page from 1) of the micro services whose name holds the keyword,
     * by name: data is a list of {serverName, version, updateTime}.
     */
    public JSONObject fuzzyServerVersion(String pageSize, String page, String keyword) {
        int rows = Integer.parseInt(pageSize);
        List<UpMicroServer> servers = SpringContextUtil.getBean(JdbcTemplate.class).query(
                "select * from up_micro_server where server_name like concat('%', ?, '%') order by server_name limit ? offset ?",
                new BeanPropertyRowMapper<>(UpMicroServer.class), keyword, rows, (Integer.parseInt(page) - 1) * rows);
        List<JSONObject> data = new ArrayList<>();
        for (UpMicroServer server : servers) {
            JSONObject version = new JSONObject();
            version.put("serverName", server.getServerName());
            version.put("version", server.getVersion());
            version.put("updateTime", server.getUpdateTime());
            data.add(version);
        }
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }
}
