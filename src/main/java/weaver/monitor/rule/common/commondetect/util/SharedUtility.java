package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.setting.Setting;

import java.io.File;

public class SharedUtility {

    /**
     * The value of a key in a hutool setting file, or null when the file or the key is missing.
     */
    public static String getSetting(String settingFilePath, String key) {
        if (!new File(settingFilePath).isFile()) {
            return null;
        }
        return new Setting(settingFilePath).getStr(key);
    }

    /**
     * The path with forward slashes, no doubled slash and no trailing slash.
     */
    public static String formatLinuxPath(String path) {
        String formatted = path.replace('\\', '/').replaceAll("/+", "/");
        return formatted.length() > 1 && formatted.endsWith("/") ? formatted.substring(0, formatted.length() - 1) : formatted;
    }
}
