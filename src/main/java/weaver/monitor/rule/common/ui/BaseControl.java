package weaver.monitor.rule.common.ui;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A control of the web pages: answers the operations it knows and null for the others.
 */
public abstract class BaseControl {

    public abstract Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                                  Map<String, Object> requestBody);

    /**
     * {status: true, msg: "success", data}
     */
    public static synchronized JSONObject successed(Object data) {
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("msg", "success");
        result.put("data", data);
        return result;
    }

    /**
     * {status: false, msg}
     */
    public static synchronized JSONObject failed(String msg) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        result.put("msg", msg);
        return result;
    }
}
