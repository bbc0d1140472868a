package weaver.monitor.rule.common.ui.services.secondev.util;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.common.ui.BaseControl;

/**
 * The answers of the second-development monitor's operations.
 */
public class SecondevResult {

    /**
     * {status: true, msg}
     */
    public static Object success(String msg) {
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("msg", msg);
        return result;
    }

    /**
     * {status: false, msg}
     */
    public static Object fail(String msg) {
        return BaseControl.failed(msg);
    }
}
