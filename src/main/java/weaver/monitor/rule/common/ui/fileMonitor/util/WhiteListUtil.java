package weaver.monitor.rule.common.ui.fileMonitor.util;

import weaver.monitor.common.SystemSetting;

public class WhiteListUtil {

    /**
     * Whether the file is on the server's white list, whose changes are not recorded: setting
     * file.monitor.white.list.&lt;server name&gt;, paths separated by commas that the file's path
     * starts with (read anew each time).
     */
    public static boolean whiteListFilter(String serverName, String filePath) {
        for (String path : SystemSetting.getRealProperty("file.monitor.white.list." + serverName, "").split(",")) {
            if (!path.trim().isEmpty() && filePath.startsWith(path.trim())) {
                return true;
            }
        }
        return false;
    }
}
