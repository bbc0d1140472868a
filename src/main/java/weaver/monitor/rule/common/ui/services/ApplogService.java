package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * What the application servers say of themselves.
 */
public class ApplogService {

    public static final String APP_STATS_FILE = "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF"
            + File.separator + "classes" + File.separator + "weaver-app-stats.properties";

    private static final ApplogService INSTANCE = new ApplogService();

    public static ApplogService init() {
        return INSTANCE;
    }

    /**
     * The stats file the server (serverId) keeps in its folder, with its start state
     * (weaver.framework.stats.app.state), read here for the monitor's machine and pulled through
     * the robot from the others; empty when there is none.
     */
    public Object getSettingForServerStarting(HashMap<String, Object> params) throws IOException {
        ServerInfo server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) params.get("serverId")).get(0);
        File file = new File(server.getServerDir(), APP_STATS_FILE);
        File copy = null;
        if (!MachineInfoManager.getInstance().isMasterMonitor(server.getMachineId())) {
            copy = File.createTempFile("app-stats", ".properties");
            file = HttpClient.postDownLoadSecurity(server.getMachineInfo().getIp(), file.getPath(), copy.getPath(), 10000, 60000) ? copy : null;
        }
        Properties properties = new Properties();
        try {
            if (file != null && file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
            }
        } finally {
            if (copy != null) {
                copy.delete();
            }
        }
        return properties;
    }
}
