package weaver.monitor.robot.server.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.EcologyBackupMethods;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.ui.services.aroundService.impl.TomcatUpgrader;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.TomcatScriptUpdater;

/**
 * Controller of the server plugin: answers the monitor's questions about files on this machine,
 * reads, writes, moves and deletes them, runs its commands (execCommand, execSystemCommand: what
 * the command printed), upgrades a Tomcat here (upgradeMiddleware) and does its part of the
 * service backup, as {status: 1, data} (status 0 with a message, or for upgradeMiddleware with
 * data, when the work failed; for execCommand also when the command exits with another code than 0).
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
            case "writeFile":
                FileUtil.writeUtf8String(params.getString("content"), path(params));
                break;
            case "moveFile":
                FileUtil.move(path(params), new File(params.getString("dest")), true);
                answer.put("data", new File(params.getString("dest")).exists());
                break;
            case "deleteFile":
                answer.put("data", FileUtil.del(path(params)));
                break;
            case "execSystemCommand":
                answer.put("data", CommandUtil.execSystemCommand(params.getString("command")));
                break;
            case "upgradeMiddleware":
                upgradeTomcat(params, answer);
                break;
            case "execCommand":
                try {
                    answer.put("data", UtilShell.doLinuxShellByJava(params.getString("command"), true));
                } catch (IOException e) {
                    answer.put("status", 0);
                    answer.put("data", e.getMessage());
                    answer.put("message", e.getMessage());
                }
                break;
            default:
                throw new IllegalArgumentException("no action " + call.getString("action"));
        }
        return answer;
    }

    /**
     * Upgrades the Tomcat in installPath with the package tomcatFile (a tar.gz of a folder
     * "tomcat") as the monitor does it for its own machine: the old folder goes to
     * &lt;first folder of the path&gt;/tomcat-update-bak/&lt;name&gt;-yyyyMMddHHmm, the package is unpacked in
     * its place, and the old webapps, bin/catalina.sh and conf/server.xml are carried into it.
     * Data is what went wrong, with status 0.
     */
    private static void upgradeTomcat(JSONObject params, Map<String, Object> answer) {
        String installPath = SharedUtility.formatLinuxPath(params.getString("installPath"));
        String tomcatFile = params.getString("tomcatFile");
        String parentPath = FileUtil.getParent(installPath, 1);
        String dirName = new File(installPath).getName();
        if (!FileUtil.exist(installPath)) {
            failed(answer, "安装路径不存在: " + installPath);
            return;
        }
        String backupDir = TomcatUpgrader.getRootDirectory(installPath) + File.separator + "tomcat-update-bak";
        FileUtil.mkdir(backupDir);
        String targetDir = backupDir + File.separator + dirName + "-" + DateUtil.format(new Date(), "yyyyMMddHHmm");
        FileUtil.move(new File(installPath), new File(targetDir), true);
        boolean done = false;
        try {
            try {
                Process process = new ProcessBuilder("tar", "-zxf", tomcatFile, "-C", parentPath).redirectErrorStream(true).start();
                IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                failed(answer, "解压失败: " + e.getMessage());
                return;
            }
            if (!FileUtil.exist(parentPath + File.separator + "tomcat")) {
                failed(answer, "解压后的tomcat目录不存在");
                return;
            }
            FileUtil.rename(new File(parentPath + File.separator + "tomcat"), dirName, true);
            String oldWebapps = targetDir + File.separator + "webapps";
            String oldCatalina = targetDir + File.separator + "bin" + File.separator + "catalina.sh";
            if (!FileUtil.exist(oldWebapps) || !FileUtil.exist(oldCatalina)) {
                failed(answer, "原webapps目录或catalina.sh文件不存在: " + targetDir);
                return;
            }
            FileUtil.copy(oldWebapps, installPath, true);
            FileUtil.copy(oldCatalina, installPath + File.separator + "bin", true);
            TomcatScriptUpdater.updateCatalinaScript(installPath + File.separator + "bin" + File.separator + "catalina.sh");
            TomcatScriptUpdater.updateServerScript(targetDir + File.separator + "conf" + File.separator + "server.xml",
                    installPath + File.separator + "conf" + File.separator + "server.xml");
            answer.put("data", "Tomcat升级完成: " + installPath);
            done = true;
        } finally {
            if (!done) {
                FileUtil.del(installPath);
                FileUtil.move(new File(targetDir), new File(installPath), true);
            }
        }
    }

    private static void failed(Map<String, Object> answer, String message) {
        answer.put("status", 0);
        answer.put("data", message);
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
