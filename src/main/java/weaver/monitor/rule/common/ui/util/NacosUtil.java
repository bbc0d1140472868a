package weaver.monitor.rule.common.ui.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.connect.HttpClient;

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
}
