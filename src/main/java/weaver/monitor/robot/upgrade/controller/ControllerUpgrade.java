package weaver.monitor.robot.upgrade.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.robot.backup.utils.DiskUtil;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.EcologyBackupMethods;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.rule.common.ui.services.NginxConfigSynchronizer;
import weaver.monitor.upgrade.microup.TaskManager;

/**
 * Controller of the upgrade plugin: keeps the service backup's folder on this machine and merges
 * location blocks into an nginx config here (syncNginxConfig), as {status: 1, message} (status 0
 * with what went wrong when the merge failed); for an upgrade it answers where its packages go and
 * the tool's version (checkRobotStatus), the free space of a folder and of its own folder
 * (getFreeDiskSpace) and whether a package is already there (checkPgExsit).
 */
public class ControllerUpgrade implements PluginController {

    @Override
    public Map<String, Object> execute(Object object) {
        JSONObject call = (JSONObject) object;
        JSONObject params = call.getJSONObject("params");
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", 1);
        answer.put("message", call.getString("action") + " done");
        switch (call.getString("action")) {
            case "cleanupBackupSpace":
                EcologyBackupMethods.cleanupBackupSpace(params.getString("bakupPath"),
                        params.getLongValue("maxOccupiedSpaceKb"), params.getLongValue("totalNeedBackupSpace"));
                break;
            case "moveFilesToFinalLocation":
                EcologyBackupMethods.moveFilesToFinalLocation(params.getString("tempFolderPath"), params.getString("finalPath"));
                break;
            case "syncNginxConfig":
                syncNginxConfig(params, answer);
                break;
            case "checkRobotStatus":
                answer.put("uploadPackagePath", uploadPackagePath());
                answer.put("toolVersion", TaskManager.toolVersion);
                break;
            case "getFreeDiskSpace":
                answer.put("freeDiskSpace", DiskUtil.getFreeDiskSpace(params.getString("path")));
                answer.put("path_emonitor", MonitroConfig.init().resinHome);
                answer.put("freeDiskSpace_emonitor", DiskUtil.getFreeDiskSpace(MonitroConfig.init().resinHome));
                break;
            case "checkPgExsit":
                answer.put("pgExsit", new File(uploadPackagePath(), params.getString("pgFileName")).isFile() ? "1" : "0");
                break;
            default:
                throw new IllegalArgumentException("no action " + call.getString("action"));
        }
        return answer;
    }

    /**
     * The folder that the packages of an upgrade are put in on this machine.
     */
    private static String uploadPackagePath() {
        return MonitroConfig.init().resinHome + File.separator + "versionUpgrade" + File.separator + "uploadPackage" + File.separator;
    }

    /**
     * The merge the monitor does for an nginx on its own machine (NginxConfigSynchronizer's local
     * sync, which is private to it): the validated location blocks nginxConfigContent go into the
     * config file ngConfigPath, after a copy &lt;file&gt;-yyyyMMddHHmm of it.
     */
    private static void syncNginxConfig(JSONObject params, Map<String, Object> answer) {
        try {
            Method syncConfigLocally = NginxConfigSynchronizer.class.getDeclaredMethod("syncConfigLocally", String.class, String.class, String.class);
            syncConfigLocally.setAccessible(true);
            syncConfigLocally.invoke(null, params.getString("ngConfigPath"), params.getString("nginxConfigContent"), params.getString("installPath"));
        } catch (InvocationTargetException e) {
            answer.put("status", 0);
            answer.put("message", e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
