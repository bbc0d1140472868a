package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;

/**
 * What the upgrade steps share: their answers, the caller's ip, table columns and the services
 * of a package folder.
 */
public class UpHelper {

    public static JSONObject successed(String message) {
        JSONObject res = new JSONObject();
        res.put("status", 1);
        res.put("message", message);
        return res;
    }

    public static JSONObject failed(String message) {
        JSONObject res = new JSONObject();
        res.put("status", 0);
        res.put("message", message);
        return res;
    }

    public static String getRequestIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    public static void addColoum(String title, String dataIndex, String width, JSONArray cols) {
        JSONObject col = new JSONObject(true);
        col.put("title", title);
        col.put("dataIndex", dataIndex);
        col.put("width", width);
        cols.add(col);
    }

    /**
     * The names of the services installed in a folder of that name.
     */
    public Set<String> findServerNameWithServerDir(String serverDir) {
        return new UpServerInfoManager().getAllServerInfos().stream().filter(s -> serverDir.equals(s.getProjectName()))
                .map(s -> s.getServerName()).collect(Collectors.toSet());
    }
}
