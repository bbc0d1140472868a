package weaver.monitor.rule.common.connect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * HTTP calls from the monitor: plain GETs, and calls to the robot on a machine, which answers
 * on the HTTP port it registered (table monitoragent).
 */
public class HttpClient {

    public static final String ROBOT_ACTION_PATH = "/robot/action";

    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    /**
     * A response: its status code and its body.
     */
    public static class HttpResult {
        public int code;
        public String entity;
    }

    public static HttpResult doGetForLicense(String url) {
        return execute(new HttpGet(url), 10000, 10000);
    }

    /**
     * Asks the robot on the machine with this ip to run an action of one of its plugins, and
     * answers the robot's reply.
     */
    public static String doPostSecurity(String action, String pluginId, String ip, Map<String, Object> params,
                                        int connectTimeout, int readTimeout) {
        List<Integer> ports = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select port from monitoragent where ip = ?", Integer.class, ip);
        if (ports.isEmpty()) {
            throw new IllegalStateException("no robot registered on " + ip);
        }
        JSONObject request = new JSONObject();
        request.put("pluginId", pluginId);
        request.put("action", action);
        request.put("params", params);
        HttpPost post = new HttpPost("http://" + ip + ":" + ports.get(0) + ROBOT_ACTION_PATH);
        post.setEntity(new StringEntity(JSON.toJSONString(request), ContentType.APPLICATION_JSON));
        HttpResult result = execute(post, connectTimeout, readTimeout);
        if (result.code != 200) {
            throw new IllegalStateException("robot on " + ip + " answered " + result.code + ": " + result.entity);
        }
        return result.entity;
    }

    private static HttpResult execute(HttpRequestBase request, int connectTimeout, int readTimeout) {
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            HttpResult result = new HttpResult();
            result.code = response.getStatusLine().getStatusCode();
            result.entity = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return result;
        } catch (IOException e) {
            throw new IllegalStateException(request.getURI() + ": " + e.getMessage(), e);
        }
    }
}
