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
}
