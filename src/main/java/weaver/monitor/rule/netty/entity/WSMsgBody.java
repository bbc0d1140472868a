package weaver.monitor.rule.netty.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * A message to the upgrade page: a title and a text, and where a step stands.
 */
public class WSMsgBody {

    private String title;

    private String msg;

    private String step;

    private String status;

    private String progress;

    public WSMsgBody change(String title, String msg) {
        this.title = title;
        this.msg = msg;
        return this;
    }

    public WSMsgBody change(String title, String msg, String step, String status, String progress) {
        this.step = step;
        this.status = status;
        this.progress = progress;
        return change(title, msg);
    }

    public String toJson() {
        JSONObject json = new JSONObject(true);
        json.put("title", title);
        json.put("msg", msg);
        json.put("step", step);
        json.put("status", status);
        json.put("progress", progress);
        return json.toJSONString();
    }

    @Override
    public String toString() {
        return title + ":" + msg;
    }
}
