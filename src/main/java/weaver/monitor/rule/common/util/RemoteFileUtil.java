package weaver.monitor.rule.common.util;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.SpringContextUtil;

/**
 * Files on the machines the monitor watches: read here for the monitor's own machine, and
 * through that machine's robot (server plugin) for the others.
 */
public class RemoteFileUtil {

    private static final String SERVER_PLUGIN = "e-monitor-robot-server";

    public static boolean existsForMachineId(String path, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return new File(path).exists();
        }
        return callRobot("fileExists", ipOf(machineId), path).getBooleanValue("data");
    }

    /**
     * The names in a folder, or null when it can't be listed.
     */
    public static List<String> fileList(String path, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            String[] names = new File(path).list();
            return names == null ? null : Arrays.asList(names);
        }
        JSONObject reply = callRobot("fileList", ipOf(machineId), path);
        return reply.getJSONArray("data") == null ? null : reply.getJSONArray("data").toJavaList(String.class);
    }

    /**
     * The size of a file, or of all a folder holds, in bytes.
     */
    public static Long getFileSizeByIp(String ip, String path) {
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            return FileUtils.sizeOf(new File(path));
        }
        return callRobot("fileSize", ip, path).getLong("data");
    }

    /**
     * Whether the path is a folder, or null when that can't be told.
     */
    public static Boolean isDirectory(String machineId, String path) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            File file = new File(path);
            return file.exists() ? file.isDirectory() : null;
        }
        return callRobot("isDirectory", ipOf(machineId), path).getBoolean("data");
    }

    /**
     * Makes the folder, with its parents; whether it stands now.
     */
    public static boolean createDir(String machineId, String dirPath) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            File dir = new File(dirPath);
            dir.mkdirs();
            return dir.isDirectory();
        }
        return callRobot("createDir", ipOf(machineId), dirPath).getBooleanValue("data");
    }

    /**
     * The free space of the disk that holds the path, in MB.
     */
    public static long getDiskSpaceByIp(String ip, String path) {
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            return new File(path).getUsableSpace() / 1024 / 1024;
        }
        return callRobot("freeSpace", ip, path).getLongValue("data") / 1024 / 1024;
    }

    /**
     * Whether the path exists on the machine with this ip; false also when the robot there can't
     * be asked.
     */
    public static boolean existsSafe(String path, String ip) {
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            return new File(path).exists();
        }
        try {
            return callRobot("fileExists", ip, path).getBooleanValue("data");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The files in a folder, each with fileName, fileSize (bytes) and lastModifyTime (ms), or an
     * empty list when it can't be listed.
     */
    public static List<Map<String, String>> fileDetailList(String path, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            List<Map<String, String>> details = new ArrayList<>();
            File[] files = new File(path).listFiles();
            for (File file : files == null ? new File[0] : files) {
                Map<String, String> detail = new HashMap<>();
                detail.put("fileName", file.getName());
                detail.put("fileSize", String.valueOf(file.length()));
                detail.put("lastModifyTime", String.valueOf(file.lastModified()));
                details.add(detail);
            }
            return details;
        }
        JSONObject reply = callRobot("fileDetailList", ipOf(machineId), path);
        List<Map<String, String>> details = new ArrayList<>();
        if (reply.getJSONArray("data") == null) {
            return details;
        }
        for (Object item : reply.getJSONArray("data")) {
            Map<String, String> detail = new HashMap<>();
            ((JSONObject) item).forEach((key, value) -> detail.put(key, String.valueOf(value)));
            details.add(detail);
        }
        return details;
    }

    /**
     * The text of a file (UTF-8), or null when it can't be read.
     */
    public static String read(String path, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            try {
                return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }
        return callRobot("readFile", ipOf(machineId), path).getString("data");
    }

    /**
     * Writes the text (UTF-8) as the whole file.
     */
    public static void writeToFile(String path, String content, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            FileUtil.writeUtf8String(content, path);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("content", content);
        callRobot("writeFile", ipOf(machineId), path, params);
    }

    /**
     * Moves a file or folder to the destination path; whether it stands there now.
     */
    public static boolean moveFile(String path, String dest, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            FileUtil.move(new File(path), new File(dest), true);
            return new File(dest).exists();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("dest", dest);
        return callRobot("moveFile", ipOf(machineId), path, params).getBooleanValue("data");
    }

    /**
     * Copies a file of the monitor's machine to the path on the machine; whether it stands there
     * now.
     */
    public static boolean copyFileForMachineId(String localPath, String dest, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            FileUtil.copy(localPath, dest, true);
            return new File(dest).exists();
        }
        File destFile = new File(dest);
        String pushed = destFile.getParent() + File.separator + new File(localPath).getName();
        HttpClient.postUpdateSecurity(ipOf(machineId), false, destFile.getParent(), Collections.singletonList(localPath));
        return pushed.equals(destFile.getPath()) ? existsForMachineId(dest, machineId) : moveFile(pushed, dest, machineId);
    }

    public static boolean deleteFileForMachineId(String path, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return FileUtil.del(path);
        }
        return callRobot("deleteFile", ipOf(machineId), path).getBooleanValue("data");
    }

    private static String ipOf(String machineId) {
        return SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForObject("select ip from machine_info where id = ?", String.class, machineId);
    }

    private static JSONObject callRobot(String action, String ip, String path) {
        return callRobot(action, ip, path, new HashMap<>());
    }

    private static JSONObject callRobot(String action, String ip, String path, Map<String, Object> params) {
        params.put("path", path);
        return JSON.parseObject(HttpClient.doPostSecurity(action, SERVER_PLUGIN, ip, params, 60000, 10000));
    }

    /**
     * The keys of the properties file on the machine with this ip; none when it can't be read.
     */
    public static JSONObject getPropAll(String path, String ip) throws IOException {
        JSONObject all = new JSONObject();
        String content = read(path, MachineInfoManager.getInstance().getMachineIdByIp(ip));
        if (content == null) {
            return all;
        }
        Properties properties = new Properties();
        properties.load(new StringReader(content));
        for (String key : properties.stringPropertyNames()) {
            all.put(key, properties.getProperty(key));
        }
        return all;
    }

    /**
     * Sets the keys of the map in the properties file on the machine with this ip, keeping its
     * other keys.
     */
    public static boolean updatePropFileObject(String path, HashMap<String, Object> values, String ip) throws IOException {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        Properties properties = new Properties();
        String content = read(path, machineId);
        if (content != null) {
            properties.load(new StringReader(content));
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        StringWriter out = new StringWriter();
        properties.store(out, null);
        writeToFile(path, out.toString(), machineId);
        return true;
    }
}
