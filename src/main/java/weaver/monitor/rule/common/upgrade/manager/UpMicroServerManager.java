package weaver.monitor.rule.common.upgrade.manager;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * The micro services of the system.
 */
public class UpMicroServerManager {

    /**
     * The database a micro service uses, as the datasource url of its config on Nacos names it
     * (its path's last part, or its databaseName), or null when it is not known.
     */
    public String getDbNameByServerName(String serverName) {
        try {
            String serverId = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0).getId();
            String url = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverId)).get("url");
            String path = url.replaceAll("(?i)^.*;database(name)?=([^;]*).*$", "/$2").split("[?;]")[0];
            return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
        } catch (Exception e) {
            return null;
        }
    }
}
