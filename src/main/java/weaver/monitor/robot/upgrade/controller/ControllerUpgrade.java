package weaver.monitor.robot.upgrade.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.EcologyBackupMethods;

/**
 * Controller of the upgrade plugin: keeps the service backup's folder on this machine, as
 * {status: 1, message}.
 */
public class ControllerUpgrade implements PluginController {

    @Override
    public Map<String, Object> execute(Object object) {
        JSONObject call = (JSONObject) object;
        JSONObject params = call.getJSONObject("params");
        switch (call.getString("action")) {
            case "cleanupBackupSpace":
                EcologyBackupMethods.cleanupBackupSpace(params.getString("bakupPath"),
                        params.getLongValue("maxOccupiedSpaceKb"), params.getLongValue("totalNeedBackupSpace"));
                break;
            case "moveFilesToFinalLocation":
                EcologyBackupMethods.moveFilesToFinalLocation(params.getString("tempFolderPath"), params.getString("finalPath"));
                break;
            default:
                throw new IllegalArgumentException("no action " + call.getString("action"));
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", 1);
        answer.put("message", call.getString("action") + " done");
        return answer;
    }
}
