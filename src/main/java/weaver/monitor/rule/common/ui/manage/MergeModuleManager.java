package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.entity.IncludeServer;

/**
 * The modules merged into one running service: setting merge.module.&lt;server name&gt;, their
 * names separated by commas.
 */
public class MergeModuleManager {

    private static final MergeModuleManager INSTANCE = new MergeModuleManager();

    public static MergeModuleManager getInstance() {
        return INSTANCE;
    }

    public List<IncludeServer> queryRealServiceIncludeInfoByServerName(String serverName) {
        List<IncludeServer> includes = new ArrayList<>();
        String modules = SystemSetting.getProperty("merge.module." + serverName, "");
        for (String module : modules.split(",")) {
            if (!module.trim().isEmpty()) {
                includes.add(IncludeServer.builder().serverName(module.trim()).build());
            }
        }
        return includes;
    }
}
