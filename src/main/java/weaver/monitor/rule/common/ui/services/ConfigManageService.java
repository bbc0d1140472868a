package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * The settings of a server, kept in install.conf in its folder (KEY=value lines).
 */
public class ConfigManageService {

    public static final String INSTALL_CONF = "install.conf";

    /**
     * The names the settings are known by; a key of install.conf is matched to them without regard
     * to case (XMX is xmx).
     */
    private static final String[] CONFIG_NAMES = {"xmx", "xms", "port", "dbUrl", "dbUser"};

    private static final ConfigManageService INSTANCE = new ConfigManageService();

    public static ConfigManageService getInstance() {
        return INSTANCE;
    }

    /**
     * The settings of the server as {configName, value}; none when it has no install.conf.
     */
    public List<Map<String, String>> getValueByServer(String serverId) {
        List<Map<String, String>> values = new ArrayList<>();
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (servers.isEmpty()) {
            return values;
        }
        String content = RemoteFileUtil.read(new File(servers.get(0).getServerDir(), INSTALL_CONF).getPath(), servers.get(0).getMachineId());
        if (content == null) {
            return values;
        }
        Properties conf = new Properties();
        try {
            conf.load(new StringReader(content));
        } catch (IOException e) {
            return values;
        }
        for (String key : conf.stringPropertyNames()) {
            Map<String, String> value = new HashMap<>();
            value.put("configName", key);
            for (String name : CONFIG_NAMES) {
                if (name.equalsIgnoreCase(key)) {
                    value.put("configName", name);
                }
            }
            value.put("value", conf.getProperty(key));
            values.add(value);
        }
        return values;
    }

    /**
     * Sets the memory (key xms or xmx, value like 2048m) in the start script of a service on the
     * machine with this ip: the -Xms/-Xmx options there. Answers {status, msg}.
     */
    public Map<String, Object> modifyConfigByPath(String key, String value, String filePath, String ip) {
        Map<String, Object> result = new HashMap<>();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        String content = RemoteFileUtil.read(filePath, machineId);
        if (content == null) {
            result.put("status", false);
            result.put("msg", "can't read " + filePath);
            return result;
        }
        String option = "xms".equalsIgnoreCase(key) ? "-Xms" : "-Xmx";
        RemoteFileUtil.writeToFile(filePath, content.replaceAll(option + "\\d+[mMgG]?", option + value), machineId);
        result.put("status", true);
        result.put("msg", option + value);
        return result;
    }
}
