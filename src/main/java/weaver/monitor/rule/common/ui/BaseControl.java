package weaver.monitor.rule.common.ui;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.controller.JsonResponse;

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

    /**
     * The end of a step: {code: 0, success: true} when it ended well (true), else {code: -2,
     * success: false}.
     */
    public static JsonResponse finished(Object status) {
        JsonResponse response = new JsonResponse();
        response.setSuccess(Boolean.TRUE.equals(status));
        response.setCode(response.isSuccess() ? 0 : -2);
        return response;
    }
}
