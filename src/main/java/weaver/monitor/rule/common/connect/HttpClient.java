package weaver.monitor.rule.common.connect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * HTTP calls from the monitor: plain GETs, and calls to the robot on a machine, which answers
 * on the HTTP port it registered (table monitoragent), given the token it registered with it.
 */
public class HttpClient {

    public static final String ROBOT_ACTION_PATH = "/robot/action";
    public static final String ROBOT_UPLOAD_PATH = "/robot/upload";
    public static final String ROBOT_DOWNLOAD_PATH = "/robot/download";
    public static final String ROBOT_TOKEN_HEADER = "robot-token";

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
     * Posts the body, as JSON, to the url.
     */
    public static HttpResult doPostJson(String url, Object body) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON));
        return execute(post, 10000, 60000);
    }

    /**
     * A GET whose connection and answer each may take timeOut milliseconds. Answers code: the
     * status code, 402 when the connection timed out, 403 when the answer did, and errorCode for
     * any other failure (nothing listens, say); and runtime: the milliseconds it took.
     */
    public static Map<String, Object> doGetAndTimeOut(String url, String charset, String errorCode, Integer timeOut) {
        Map<String, Object> result = new HashMap<>();
        long start = System.currentTimeMillis();
        HttpGet get = new HttpGet(url);
        get.setConfig(RequestConfig.custom().setConnectTimeout(timeOut).setSocketTimeout(timeOut).build());
        try (CloseableHttpResponse response = CLIENT.execute(get)) {
            EntityUtils.toString(response.getEntity(), charset);
            result.put("code", response.getStatusLine().getStatusCode());
        } catch (ConnectTimeoutException e) {
            result.put("code", 402);
        } catch (SocketTimeoutException e) {
            result.put("code", 403);
        } catch (IOException e) {
            result.put("code", Integer.parseInt(errorCode));
        }
        result.put("runtime", System.currentTimeMillis() - start);
        return result;
    }

    /**
     * Asks the robot on the machine with this ip to run an action of its e10 plugin.
     */
    public static String doPostSecurityByIp(String action, String ip, Map<String, Object> params, int readTimeout, int connectTimeout) {
        return doPostSecurity(action, "e-monitor-robot-e10", ip, params, readTimeout, connectTimeout);
    }

    public static String doPostSecurity(String action, String pluginId, String ip, Map<String, Object> params) {
        return doPostSecurity(action, pluginId, ip, params, 60000, 10000);
    }

    /**
     * Asks the robot on the machine with this ip to run an action of one of its plugins, and
     * answers the robot's reply.
     */
    public static String doPostSecurity(String action, String pluginId, String ip, Map<String, Object> params,
                                        int readTimeout, int connectTimeout) {
        JSONObject request = new JSONObject();
        request.put("pluginId", pluginId);
        request.put("action", action);
        request.put("params", params);
        HttpPost post = toRobot(ip, ROBOT_ACTION_PATH, new HttpPost());
        post.setEntity(new StringEntity(JSON.toJSONString(request), ContentType.APPLICATION_JSON));
        return checked(ip, execute(post, connectTimeout, readTimeout)).entity;
    }

    /**
     * Pushes local files into a folder on the robot's machine; with unpack, the robot unpacks
     * each (zip) file there instead. Answers the robot's last reply.
     */
    public static String postUpdateSecurity(String ip, boolean unpack, String remoteDir, List<String> localFiles) {
        String reply = null;
        for (String localFile : localFiles) {
            File file = new File(localFile);
            HttpPost post = toRobot(ip, ROBOT_UPLOAD_PATH + "?dir=" + encode(remoteDir)
                    + "&name=" + encode(file.getName()) + "&unpack=" + unpack, new HttpPost());
            post.setEntity(new FileEntity(file));
            reply = checked(ip, execute(post, 10000, 1800000)).entity;
        }
        return reply;
    }

    /**
     * Pulls a file from the robot's machine into a local file, making its folder; false when it
     * can't be had.
     */
    public static boolean postDownLoadSecurity(String ip, String remoteFile, String localFile, int connectTimeout, int readTimeout) {
        HttpGet get = toRobot(ip, ROBOT_DOWNLOAD_PATH + "?path=" + encode(remoteFile), new HttpGet());
        get.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        try (CloseableHttpResponse response = CLIENT.execute(get)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                return false;
            }
            File target = new File(localFile);
            target.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                response.getEntity().writeTo(out);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Points the request at the path on the HTTP port that the robot on this ip registered, with
     * the token it registered, which that port asks for.
     */
    private static <T extends HttpRequestBase> T toRobot(String ip, String path, T request) {
        List<Map<String, Object>> robots = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select port, token from monitoragent where ip = ?", ip);
        if (robots.isEmpty()) {
            throw new IllegalStateException("no robot registered on " + ip);
        }
        request.setURI(URI.create("http://" + ip + ":" + robots.get(0).get("port") + path));
        request.setHeader(ROBOT_TOKEN_HEADER, (String) robots.get(0).get("token"));
        return request;
    }

    private static HttpResult checked(String ip, HttpResult result) {
        if (result.code != 200) {
            throw new IllegalStateException("robot on " + ip + " answered " + result.code + ": " + result.entity);
        }
        return result;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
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

    /**
     * Asks the robot on the machine with this ip to run an action of that plugin.
     */
    public static String doPostSecurityByIp(String action, String pluginId, String ip, Map<String, Object> params, int readTimeout,
                                            int connectTimeout) {
        return doPostSecurity(action, pluginId, ip, params, readTimeout, connectTimeout);
    }
}
