package weaver.monitor.robot.upgrade.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.backup.utils.DiskUtil;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.EcologyBackupMethods;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.rule.common.ui.services.NginxConfigSynchronizer;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.ZipLinuxUtil;
import weaver.monitor.util.VersionUtil;

/**
 * Controller of the upgrade plugin: keeps the service backup's folder on this machine and merges
 * location blocks into an nginx config here (syncNginxConfig), as {status: 1, message} (status 0
 * with what went wrong when the merge failed); for an upgrade it answers where its packages go and
 * the tool's version (checkRobotStatus), the free space of a folder and of its own folder
 * (getFreeDiskSpace), whether a package is already there (checkPgExsit), clears a server's old
 * version files (compressAndFillVersionInfo4OneServer) and writes a package's files over a
 * folder here (overwriteFiles).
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
            case "compressAndFillVersionInfo4OneServer":
                answer.put("versionMap", compressAndFillVersionInfo4OneServer(params));
                break;
            case "overwriteFiles":
                answer.put("changes", overwriteFiles(params));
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
     * What the monitor does for a server on its own machine before an upgrade, for the server
     * upServerInfo here: in its version folders (each front service's for e10-front) only the
     * newest version file of each service in serviceInclude (names separated by commas) stays;
     * the others are deleted and their names written to version/hisVersion_&lt;time&gt;_&lt;folder&gt;_&lt;taskId&gt;.json,
     * which is copied to versionUpgrade/versionInfoHis[/build] in the robot's folder. Answers the
     * version of each service that stays.
     */
    private static Map<String, String> compressAndFillVersionInfo4OneServer(JSONObject params) {
        JSONObject server = params.getJSONObject("upServerInfo");
        boolean front = "e10-front".equals(server.getString("serverName"));
        String serviceInclude = "," + params.getString("serviceInclude") + ",";
        Map<String, String> versions = new HashMap<>();
        Map<String, File> files = new HashMap<>();
        for (File versionDir : UpFileUtil.versionDirs(server.getString("serverName"), new File(server.getString("installPath")))) {
            File[] versionFiles = versionDir.listFiles(f -> f.isFile() && f.getName().startsWith("version_") && f.getName().endsWith(".properties"));
            if (versionFiles == null) {
                continue;
            }
            String dirName = versionDir.getParentFile().getName();
            List<File> waitCompress = new ArrayList<>();
            for (File f : versionFiles) {
                String version = VersionUtil.pickUpVersionStr(f.getName());
                String service = front ? dirName : f.getName().substring("version_".length(), f.getName().indexOf(".properties")).replaceAll("\\_[^_]+$", "");
                if (!serviceInclude.contains("," + service + ",") && !(front && !serviceInclude.contains(UpTask.projectToFolderMap.keySet().iterator().next()))) {
                    waitCompress.add(f);
                } else if (!versions.containsKey(service)) {
                    versions.put(service, version);
                    files.put(service, f);
                } else if (VersionUtil.compareVersion(versions.get(service), version) <= 0) {
                    waitCompress.add(files.get(service));
                    versions.put(service, version);
                    files.put(service, f);
                } else {
                    waitCompress.add(f);
                }
            }
            if (waitCompress.isEmpty()) {
                continue;
            }
            File his = new File(versionDir, "hisVersion_" + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date()) + "_" + dirName + "_"
                    + params.getString("taskId") + ".json");
            try {
                for (File f : waitCompress) {
                    FileUtils.write(his, f.getName() + "\n", "UTF-8", true);
                    f.delete();
                }
                File hisDir = new File(MonitroConfig.init().resinHome, "versionUpgrade/versionInfoHis" + (front ? "/build" : ""));
                UpFileUtil.copyFile(his, new File(hisDir, his.getName()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return versions;
    }

    /**
     * What the monitor does for a folder on its own machine in an upgrade, for the package
     * pgFileName in the upload folder here: its folder sourceDir (the package unpacked once into
     * versionUpgrade/unzipVersionTemp/&lt;taskId&gt;) is written over targetDir, and the files
     * delHis names are deleted, after a backup in versionUpgrade/backup/&lt;taskId&gt;. Answers
     * what changed, as UpFileUtil.overwrite.
     */
    private static JSONObject overwriteFiles(JSONObject params) {
        String upgrade = MonitroConfig.init().resinHome + File.separator + "versionUpgrade" + File.separator;
        File unzipped = new File(upgrade + "unzipVersionTemp" + File.separator + params.getString("taskId"));
        File target = new File(params.getString("targetDir"));
        try {
            if (!unzipped.isDirectory()) {
                ZipLinuxUtil.unzip(uploadPackagePath() + params.getString("pgFileName"), unzipped.getPath());
            }
            List<String> delHis = params.getJSONArray("delHis") == null ? null : params.getJSONArray("delHis").toJavaList(String.class);
            return UpFileUtil.overwrite(new File(unzipped, params.getString("sourceDir")), target,
                    new File(upgrade + "backup" + File.separator + params.getString("taskId"), target.getAbsolutePath().replaceAll("[\\\\/:]", "_")), delHis);
        } catch (Exception e) {
            throw new IllegalStateException("覆盖" + target + "失败：" + e.getMessage(), e);
        }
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
