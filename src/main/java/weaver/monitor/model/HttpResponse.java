package weaver.monitor.model;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.common.ui.BaseControl;

/**
 * The answer of a page operation: {status: true, msg: "success", data}. The pages' texts are in
 * one language, so the internationalising helpers ("gjh") hand a text or an object back as it is.
 */
public class HttpResponse {

    public static Object createInstance(Object data) {
        return BaseControl.successed(getResponseGjh(data));
    }

    public static Object gjhStringBuilder(String text) {
        return text;
    }

    public static Object getResponseGjh(Object data) {
        return data;
    }
}
