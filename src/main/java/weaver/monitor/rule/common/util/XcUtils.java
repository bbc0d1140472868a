package weaver.monitor.rule.common.util;

import cn.hutool.core.exceptions.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.util.SpringContextUtil;

public class XcUtils {

    /**
     * The exception with its stack trace, as text.
     */
    public static String getExceptionString(Exception e) {
        return ExceptionUtil.stacktraceToString(e, -1);
    }

    /**
     * The path with forward slashes, each run of them made one.
     */
    public static String beautyPath(String path) {
        return FileUtil.formatPath(path);
    }

    public static String readContent2String(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Writes the text into the file, making its folders.
     */
    public static void writeContent2File(String path, String content) throws IOException {
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The folder under the middleware's domain folder that stands for this folder (the folder
     * itself in a Tomcat deployment).
     */
    public static String transToDomainsPath(String path) {
        if (PlatformConfigHelper.isServicesTomcat()) {
            return path;
        }
        return beautyPath(path + "/" + MiddlewareContext.getDomainDirFragment());
    }

    /**
     * Whether something listens on the port of the machine with this ip.
     */
    public static boolean isPortUsing(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Hands the licence of the system to the micro services of the task: each installed one gets
     * the licence file of the monitor's package folder (package/license) in its folder, here on
     * the monitor's machine or through its robot. Nothing when there is no licence file.
     */
    public static void pushMicroLicense(String taskId, String serverName) {
        File license = new File(InstallConstant.PACKAGE_PATH + "license");
        File[] files = license.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return;
        }
        List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select sm.install_path, mi.ip from "
                + "server_machine sm inner join machine_info mi on sm.machine_id = mi.id where sm.task_id = ? and sm.server_type = 'E10_MICRO' "
                + "and sm.deleted = 0 and sm.status = 4 and (? = '' or sm.server_name = ?)", taskId, serverName, serverName);
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        for (Map<String, Object> row : rows) {
            String dir = row.get("install_path") + File.separator + "license";
            if (MachineInfoManager.getInstance().isMasterMonitor_ByIp((String) row.get("ip"))) {
                for (File file : files) {
                    cn.hutool.core.io.FileUtil.copy(file, new File(dir, file.getName()), true);
                }
            } else {
                HttpClient.postUpdateSecurity((String) row.get("ip"), false, dir, paths);
            }
        }
    }
}
