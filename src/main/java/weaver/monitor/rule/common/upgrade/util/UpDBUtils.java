package weaver.monitor.rule.common.upgrade.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;

public class UpDBUtils {

    /**
     * The database a server connects to, read from its config (its dataId, DEFAULT_GROUP) on
     * the Nacos config server: dataId, url, username, password and driver.
     */
    public static Map<String, String> getNacosDbConfig(Map params) throws IOException {
        if (params.get("assignDatabase") != null) {
            return getAssignDbConfig((String) params.get("assignDatabase"));
        }
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) params.get("serverId")).get(0);
        String content = NacosUtil.getConfig(serverInfo.getDataId(), "DEFAULT_GROUP");
        if (content == null) {
            throw new IOException("no config " + serverInfo.getDataId() + " for " + serverInfo.getServerName());
        }
        Properties config = new Properties();
        config.load(new StringReader(content));
        Map<String, String> db = new HashMap<>();
        db.put("dataId", serverInfo.getDataId());
        db.put("url", config.getProperty("spring.datasource.url"));
        db.put("username", config.getProperty("spring.datasource.username"));
        db.put("password", config.getProperty("spring.datasource.password"));
        db.put("driver", config.getProperty("spring.datasource.driver-class-name"));
        return db;
    }

    /**
     * The database of that name set in weaver.properties on the Nacos config server
     * (&lt;name&gt;.spring.datasource.*): dataId, url, username, password and driver.
     */
    private static Map<String, String> getAssignDbConfig(String database) throws IOException {
        String content = NacosUtil.getConfig("weaver.properties", "DEFAULT_GROUP");
        if (content == null) {
            throw new IOException("no config weaver.properties");
        }
        Properties config = new Properties();
        config.load(new StringReader(content));
        Map<String, String> db = new HashMap<>();
        db.put("dataId", "weaver.properties");
        db.put("url", config.getProperty(database + ".spring.datasource.url"));
        db.put("username", config.getProperty(database + ".spring.datasource.username"));
        db.put("password", config.getProperty(database + ".spring.datasource.password"));
        db.put("driver", config.getProperty(database + ".spring.datasource.driver-class-name"));
        return db;
    }

    public static Map constMap(String key, String value) {
        Map map = new HashMap();
        map.put(key, value);
        return map;
    }

    /**
     * The database type of a server (mysql, oracle, ...), from the jdbc url of its config; empty
     * when that can't be read.
     */
    public String getOrgindbtype(String serverId) {
        try {
            String url = getNacosDbConfig(constMap("serverId", serverId)).get("url");
            return url != null && url.startsWith("jdbc:") ? url.split(":")[1] : "";
        } catch (IOException e) {
            return "";
        }
    }
}
