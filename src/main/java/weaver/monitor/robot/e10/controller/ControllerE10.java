package weaver.monitor.robot.e10.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import cn.hutool.core.io.FileUtil;

import weaver.monitor.robot.backup.utils.DiskUtil;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.MonitroConfig;

/**
 * Controller of the E10 plugin: answers the monitor's questions about this machine and the E10
 * servers on it, as {status: 1, data}.
 */
public class ControllerE10 implements PluginController {

    /**
     * The profiler library in the robot's folder that the monitor has the robots delete.
     */
    public static final String ASYNC_PROFILER_LIB = "app/async-profiler/lib/libasyncProfiler.so";

    @Override
    public Map<String, Object> execute(Object object) {
        JSONObject call = (JSONObject) object;
        JSONObject params = call.getJSONObject("params");
        Object data;
        switch (call.getString("action")) {
            case "DISKINFO":
                data = diskInfo();
                break;
            case "getOsProcesses":
                data = osProcesses();
                break;
            case "compareProcessPermissionWithDirUser":
                data = compareProcessPermissionWithDirUser(params.getLong("pid"), params.getString("path"));
                break;
            case "checkDbConnection":
                data = checkDbConnection(params.getString("url"), params.getString("username"), params.getString("password"));
                break;
            case "removeSecondevFile":
                data = removeSecondevFile(JSON.parseArray(params.getString("filePath"), String.class));
                break;
            case "CREATE_JSTACK":
                data = createJstack(params.getString("serverName"));
                break;
            case "DELETE_OS":
                data = FileUtil.del(new File(MonitroConfig.init().resinHome, ASYNC_PROFILER_LIB));
                break;
            default:
                throw new IllegalArgumentException("no action " + call.getString("action"));
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", 1);
        answer.put("data", data);
        return answer;
    }

    /**
     * Free and total space (GB) of the disk of the first server folder on this machine, or of the
     * robot's home when there is none.
     */
    private static Map<String, Object> diskInfo() {
        String path = MonitroConfig.init().resinHome;
        for (ServerInfo serverInfo : ServerInfoManager.getInstance().getAllServerInfos()) {
            if (serverInfo.getServerDir() != null && new File(serverInfo.getServerDir()).exists()) {
                path = serverInfo.getServerDir();
                break;
            }
        }
        Map<String, Object> disk = new HashMap<>();
        disk.put("free", DiskUtil.getFreeDiskSpace(path));
        disk.put("total", (double) (new File(path).getTotalSpace() / 1024 / 1024 / 1024));
        return disk;
    }

    private static List<Map<String, Object>> osProcesses() {
        return ProcessHandle.allProcesses().map(process -> {
            Map<String, Object> item = new HashMap<>();
            item.put("processID", process.pid());
            item.put("commandLine", process.info().commandLine().orElse(null));
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * Whether the user of the process owns the folder; the same when there is no such process.
     */
    private static Map<String, Object> compareProcessPermissionWithDirUser(Long pid, String path) {
        Map<String, Object> result = new HashMap<>();
        String user = pid == null ? null : ProcessHandle.of(pid).flatMap(process -> process.info().user()).orElse(null);
        String owner;
        try {
            owner = Files.getOwner(Paths.get(path)).getName();
        } catch (IOException e) {
            result.put("isSame", false);
            result.put("msg", "the owner of " + path + " can't be read: " + e);
            return result;
        }
        result.put("isSame", user == null || user.equals(owner));
        result.put("msg", "process " + pid + " runs as " + user + ", " + path + " belongs to " + owner);
        return result;
    }

    /**
     * Dumps the threads (the JDK's jstack -l) of the server of that name on this machine, the
     * process whose command line names the server's folder, into a new .log file of
     * &lt;robot home&gt;/jstack/&lt;serverName&gt;; answers that file's path.
     */
    private static String createJstack(String serverName) {
        ServerInfo server = ServerInfoManager.getInstance().getAllServerInfos().stream()
                .filter(serverInfo -> serverName.equals(serverInfo.getServerName())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no server " + serverName));
        long pid = ProcessHandle.allProcesses()
                .filter(process -> process.info().commandLine().map(line -> line.contains(server.getServerDir())).orElse(false))
                .findFirst().orElseThrow(() -> new IllegalStateException("no process of " + server.getServerDir())).pid();
        File dir = new File(MonitroConfig.init().resinHome, "jstack" + File.separator + serverName);
        dir.mkdirs();
        File file = new File(dir, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".log");
        String jstack = System.getProperty("java.home") + File.separator + "bin" + File.separator + "jstack";
        try {
            if (new ProcessBuilder(jstack, "-l", String.valueOf(pid)).redirectErrorStream(true).redirectOutput(file).start().waitFor() != 0) {
                throw new IllegalStateException("jstack " + pid + " failed, see " + file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return file.getPath();
    }

    private static Map<String, Object> checkDbConnection(String url, String username, String password) {
        Map<String, Object> result = new HashMap<>();
        try (Connection connection = DriverManager.getConnection(url, username, password)) {
            result.put("success", true);
        } catch (Exception e) {
            result.put("success", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * Deletes the second-development files that were deleted on another node: data is those
     * that were here.
     */
    private static List<String> removeSecondevFile(List<String> filePaths) {
        List<String> removed = new ArrayList<>();
        for (String filePath : filePaths) {
            if (new File(filePath).delete()) {
                removed.add(filePath);
            }
        }
        return removed;
    }
}
