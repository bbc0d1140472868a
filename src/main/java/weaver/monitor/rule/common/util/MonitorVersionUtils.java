package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.monitorX.bean.MonitorVersionDTO;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * The published versions of the monitor.
 */
public class MonitorVersionUtils {

    /**
     * The latest published version, asked of the address in setting monitor.version.url
     * ({latestVersion}); none when that is not set or does not answer.
     */
    public static MonitorVersionDTO getVersion() {
        MonitorVersionDTO version = new MonitorVersionDTO();
        String url = SystemSetting.getProperty("monitor.version.url", "");
        if (!url.isEmpty()) {
            HttpClient.HttpResult answer = HttpClient.doGetForLicense(url);
            if (answer.code == 200) {
                version.setLatestVersion(JSONObject.parseObject(answer.entity).getString("latestVersion"));
            }
        }
        return version;
    }
}
