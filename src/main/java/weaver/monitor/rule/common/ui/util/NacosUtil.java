package weaver.monitor.rule.common.ui.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The Nacos config server of the watched system (setting nacos.addr, by default
 * 127.0.0.1:8848), through its open API.
 */
public class NacosUtil {

    public static final String CONFIGS_PATH = "/nacos/v1/cs/configs";

    private static String configsUrl() {
        return "http://" + SystemSetting.getRealProperty("nacos.addr", "127.0.0.1:8848") + CONFIGS_PATH;
    }

    /**
     * Writes every config the server holds into the folder, one file for each, named by its data id.
     */
    public static void getAllConfig(String targetDir) throws IOException {
        HttpClient.HttpResult result = HttpClient.doGetForLicense(configsUrl() + "?search=accurate&dataId=&group=&pageNo=1&pageSize=10000");
        if (result.code != 200) {
            throw new IOException("nacos answered " + result.code + ": " + result.entity);
        }
        File dir = new File(targetDir);
        dir.mkdirs();
        for (Object item : JSON.parseObject(result.entity).getJSONArray("pageItems")) {
            JSONObject config = (JSONObject) item;
            Files.write(new File(dir, config.getString("dataId")).toPath(), config.getString("content").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The content of one config, or null when there is none.
     */
    public static String getConfig(String dataId, String group) {
        HttpClient.HttpResult result = HttpClient.doGetForLicense(configsUrl() + "?dataId=" + dataId + "&group=" + group);
        return result.code == 200 ? result.entity : null;
    }

    /**
     * One key of a config (DEFAULT_GROUP) in properties form, or null when there is no such
     * config or key.
     */
    public static String getSingleConfigByDataId(String dataId, String key) {
        String content = getConfig(dataId, "DEFAULT_GROUP");
        if (content == null) {
            return null;
        }
        Properties config = new Properties();
        try {
            config.load(new StringReader(content));
        } catch (IOException e) {
            return null;
        }
        return config.getProperty(key);
    }

    /**
     * Publishes the content as the config of that data id and group.
     */
    public static void publishConfig(String dataId, String group, String content) {
        Map<String, Object> form = new HashMap<>();
        form.put("dataId", dataId);
        form.put("group", group);
        form.put("content", content);
        try (HttpResponse response = HttpRequest.post(configsUrl()).form(form).timeout(10000).execute()) {
            if (!response.isOk() || !"true".equals(response.body())) {
                throw new IllegalStateException("nacos answered " + response.getStatus() + ": " + response.body());
            }
        }
    }

    /**
     * One key of the config of a server (its data id), or null.
     */
    public static String getSingleConfigByServerId(String serverId, String key) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        return servers.isEmpty() ? null : getSingleConfigByDataId(servers.get(0).getDataId(), key);
    }

    /**
     * Every key of a config (DEFAULT_GROUP) in properties form; none when there is no such config.
     */
    public static Map<String, Object> getAllConfigByDataId(String dataId) {
        Map<String, Object> all = new HashMap<>();
        String content = getConfig(dataId, "DEFAULT_GROUP");
        if (content == null) {
            return all;
        }
        Properties config = new Properties();
        try {
            config.load(new StringReader(content));
        } catch (IOException e) {
            return all;
        }
        for (String key : config.stringPropertyNames()) {
            all.put(key, config.getProperty(key));
        }
        return all;
    }

    /**
     * Publishes the file's text as the config of that data id and group.
     */
    public static boolean pushConfig(String group, String dataId, String filePath) {
        try {
            publishConfig(dataId, group, new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /**
     * Whether the config server wants a login: setting nacos.username.
     */
    public static boolean isAuthEnabled() {
        return !SystemSetting.getRealProperty("nacos.username", "").isEmpty();
    }

    /**
     * The login of the config server: username and password (settings nacos.username,
     * nacos.password).
     */
    public static Map<String, String> getAuthParams() {
        Map<String, String> params = new HashMap<>();
        params.put("username", SystemSetting.getRealProperty("nacos.username", ""));
        params.put("password", SystemSetting.getRealProperty("nacos.password", ""));
        return params;
    }
}
