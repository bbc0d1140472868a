package weaver.monitor.robot.server.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import weaver.monitor.robot.core.plugin.PluginController;

/**
 * Controller of the server plugin: answers the monitor's questions about files on this machine,
 * as {status: 1, data}.
 */
public class ControllerServer implements PluginController {

    @Override
    public Map<String, Object> execute(Object object) {
        JSONObject call = (JSONObject) object;
        File file = new File(call.getJSONObject("params").getString("path"));
        Object data;
        switch (call.getString("action")) {
            case "fileExists":
                data = file.exists();
                break;
            case "fileList":
                String[] names = file.list();
                data = names == null ? null : Arrays.asList(names);
                break;
            case "fileSize":
                data = FileUtils.sizeOf(file);
                break;
            case "isDirectory":
                data = file.exists() ? file.isDirectory() : null;
                break;
            default:
                throw new IllegalArgumentException("no action " + call.getString("action"));
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", 1);
        answer.put("data", data);
        return answer;
    }
}
