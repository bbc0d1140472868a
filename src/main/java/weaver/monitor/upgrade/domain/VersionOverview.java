package weaver.monitor.upgrade.domain;

import java.io.File;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;

/**
 * The versions of the registered servers.
 */
public class VersionOverview {

    private static final VersionOverview INSTANCE = new VersionOverview();

    public static VersionOverview getInstance() {
        return INSTANCE;
    }

    /**
     * The services the server includes: the names of its version files (version_&lt;service&gt;_*),
     * or the server itself when it has none; null when it is not registered.
     */
    public UpServerVer getServerVer(String serverId, String serverName) {
        for (UpServerInfo server : new UpServerInfoManager().getServerInfosByID(serverId)) {
            UpServerVer ver = new UpServerVer();
            ver.setServerId(serverId);
            ver.setServerName(serverName);
            File[] files = new File(server.getServerDir(), "version").listFiles((d, n) -> n.startsWith("version_") && n.endsWith(".properties"));
            for (File f : files == null ? new File[0] : files) {
                String service = f.getName().substring("version_".length(), f.getName().length() - ".properties".length()).replaceAll("_[^_]+$", "");
                if (!ver.getServiceInclude().contains(service)) {
                    ver.getServiceInclude().add(service);
                }
            }
            if (ver.getServiceInclude().isEmpty()) {
                ver.getServiceInclude().add(serverName);
            }
            return ver;
        }
        return null;
    }
}
