package weaver.monitor.upgrade.microup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.upgrade.domain.JarVersionInfo;

/**
 * The jars of the servers being upgraded.
 */
public class JarHandler {

    /**
     * The jar groups of the list that hold more than one version, by group.
     */
    public static Map<String, List<JarVersionInfo>> geDuplicateJars(List<String> jars) throws Exception {
        Map<String, List<JarVersionInfo>> duplicates = new HashMap<>();
        JarParser.parse(jars).forEach((group, versions) -> {
            if (versions.size() > 1) {
                duplicates.put(group, versions);
            }
        });
        return duplicates;
    }

    /**
     * The jars (names) in the server's WEB-INF/lib, sorted, when the server is on this machine.
     */
    public static List<String> getOneServerJars(String serverId, boolean onlyJars) {
        List<String> jars = new java.util.ArrayList<>();
        for (weaver.monitor.rule.common.upgrade.entity.UpServerInfo server : new weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager().getServerInfosByID(serverId)) {
            java.io.File[] files = new java.io.File(server.getServerDir(), "webapps/ROOT/WEB-INF/lib").listFiles(f -> !onlyJars || f.getName().endsWith(".jar"));
            for (java.io.File file : files == null ? new java.io.File[0] : files) {
                jars.add(file.getName());
            }
        }
        java.util.Collections.sort(jars);
        return jars;
    }
}
