package weaver.monitor.robot.server.controller;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.EcologyBackupMethods;
import weaver.monitor.robot.core.util.UtilShell;

/**
 * Controller of the server plugin: answers the monitor's questions about files on this machine,
 * runs its commands (execCommand: what the command printed) and does its part of the service
 * backup, as {status: 1, data} (status 0 with a message when
 * the work failed).
 */
public class ControllerServer implements PluginController {

    @Override
    public Map<String, Object> execute(Object object) {
        JSONObject call = (JSONObject) object;
        JSONObject params = call.getJSONObject("params");
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", 1);
        switch (call.getString("action")) {
            case "fileExists":
                answer.put("data", path(params).exists());
                break;
            case "fileList":
                String[] names = path(params).list();
                answer.put("data", names == null ? null : Arrays.asList(names));
                break;
            case "fileDetailList":
                answer.put("data", fileDetailList(path(params)));
                break;
            case "readFile":
                try {
                    answer.put("data", FileUtils.readFileToString(path(params), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    answer.put("data", null);
                }
                break;
            case "fileSize":
                answer.put("data", FileUtils.sizeOf(path(params)));
                break;
            case "isDirectory":
                answer.put("data", path(params).exists() ? path(params).isDirectory() : null);
                break;
            case "createDir":
                path(params).mkdirs();
                answer.put("data", path(params).isDirectory());
                break;
            case "freeSpace":
                answer.put("data", path(params).getUsableSpace());
                break;
            case "serviceCompression":
                serviceCompression(params, answer);
                break;
            case "cleanTempFiles":
                answer.put("data", FileUtil.del(params.getString("tempFolderPath")));
                break;
            case "execCommand":
                try {
                    answer.put("data", UtilShell.doLinuxShellByJava(params.getString("command")));
                } catch (IOException e) {
                    answer.put("status", 0);
                    answer.put("message", e.getMessage());
                }
                break;
            default:
                throw new IllegalArgumentException("no action " + call.getString("action"));
        }
        return answer;
    }

    private static File path(JSONObject params) {
        return new File(params.getString("path"));
    }

    /**
     * The files in the folder: fileName, fileSize (bytes), lastModifyTime (ms).
     */
    private static List<Map<String, Object>> fileDetailList(File dir) {
        List<Map<String, Object>> details = new ArrayList<>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Map<String, Object> detail = new HashMap<>();
            detail.put("fileName", file.getName());
            detail.put("fileSize", file.length());
            detail.put("lastModifyTime", file.lastModified());
            details.add(detail);
        }
        return details;
    }

    /**
     * Zips a service folder into realBakPath/serverName: data is the archive's path, or
     * "fileNotExists" when there is no such folder.
     */
    private static void serviceCompression(JSONObject params, Map<String, Object> answer) {
        String serverDir = params.getString("serverDir");
        if (!new File(serverDir).exists()) {
            answer.put("data", "fileNotExists");
            return;
        }
        String realBakPath = params.getString("realBakPath");
        String archive = realBakPath + File.separator + params.getString("serverName");
        FileUtil.mkdir(realBakPath);
        try {
            EcologyBackupMethods.compressFolder(serverDir, archive);
            answer.put("data", archive);
        } catch (IOException e) {
            answer.put("status", 0);
            answer.put("message", e.getMessage());
        }
    }
}
