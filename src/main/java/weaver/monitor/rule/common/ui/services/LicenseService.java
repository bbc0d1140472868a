package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Supplier;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.BaseControl;

/**
 * What the licence server (setting license.server.url, read anew each time) grants the system:
 * the special identifier pushed for its machines, and the licence information exported from it.
 * Whatever the licence server does not answer with 200 is refused.
 */
public class LicenseService {

    private static final Logger logger = Logger.getLogger(LicenseService.class);

    private static String licenseUrl() {
        return SystemSetting.getRealProperty("license.server.url", "http://127.0.0.1:8098/license");
    }

    /**
     * The licence server's answer; a licence server that can't be reached answers 503.
     */
    private static HttpClient.HttpResult ask(Supplier<HttpClient.HttpResult> call) {
        try {
            return call.get();
        } catch (IllegalStateException e) {
            HttpClient.HttpResult result = new HttpClient.HttpResult();
            result.code = 503;
            result.entity = e.getMessage();
            return result;
        }
    }

    /**
     * Pushes the special identifier of the system (the ips of its machines) to the licence
     * server; whether it was accepted.
     */
    public static boolean handlerZxbs() {
        JSONObject body = new JSONObject(true);
        body.put("hosts", MachineInfoManager.getInstance().getEnableMachineInfo().stream().map(MachineInfo::getIp).collect(Collectors.toList()));
        HttpClient.HttpResult answer = ask(() -> HttpClient.doPostJson(licenseUrl() + "/zxbs", body));
        if (answer.code != 200) {
            logger.warn("licence server refused the special identifier: {} {}", answer.code, answer.entity);
            return false;
        }
        return true;
    }

    /**
     * The licence information of the system as the licence server gives it, or the refusal.
     */
    public Object exportLicenseMsgForWec() {
        HttpClient.HttpResult answer = ask(() -> HttpClient.doGetForLicense(licenseUrl() + "/wec"));
        if (answer.code != 200) {
            logger.warn("licence server refused the licence information: {} {}", answer.code, answer.entity);
            return BaseControl.failed("获取LICENSE信息失败");
        }
        return BaseControl.successed(JSON.parse(answer.entity));
    }
}
