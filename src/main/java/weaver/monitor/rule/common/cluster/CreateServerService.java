package weaver.monitor.rule.common.cluster;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

public class CreateServerService {

    /**
     * When (millis) servers were last created on a machine, by the machine's ip.
     */
    public static Map<String, Long> createServerMark = new ConcurrentHashMap<>();

    /**
     * Runs a shell command on the machine with that ip, which must be this one: success tells
     * whether it ended well, result is what it printed.
     */
    public Map<String, Object> remoteExeShell(String ip, String command, String logName) throws IOException, InterruptedException {
        thisMachine(ip);
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        int exit = process.waitFor();
        LogUtil.writeLog(logName, ip, command + " (" + exit + "): " + output);
        Map<String, Object> result = new HashMap<>();
        result.put("success", exit == 0);
        result.put("result", output);
        return result;
    }

    /**
     * Copies a file on the machine with that ip, which must be this one, as the copy arguments
     * say: "src=&lt;file&gt; dest=&lt;file&gt; owner=&lt;user&gt; group=&lt;group&gt; mode=&lt;octal&gt;". On this
     * machine the login user and the folders add nothing to them.
     */
    public void remoteTransFile(String ip, String user, String srcDir, String param, String destDir) throws IOException {
        thisMachine(ip);
        Map<String, String> args = new HashMap<>();
        for (String arg : param.trim().split("\\s+")) {
            String[] parts = arg.split("=", 2);
            args.put(parts[0], parts[1]);
        }
        Path dest = Paths.get(args.get("dest"));
        Files.createDirectories(dest.toAbsolutePath().getParent());
        Files.copy(Paths.get(args.get("src")), dest, StandardCopyOption.REPLACE_EXISTING);
        UserPrincipalLookupService users = FileSystems.getDefault().getUserPrincipalLookupService();
        Files.setOwner(dest, users.lookupPrincipalByName(args.get("owner")));
        Files.getFileAttributeView(dest, PosixFileAttributeView.class).setGroup(users.lookupPrincipalByGroupName(args.get("group")));
        Files.setPosixFilePermissions(dest, permissions(Integer.parseInt(args.get("mode"), 8)));
    }

    private static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> permissions = new HashSet<>();
        PosixFilePermission[] all = PosixFilePermission.values();
        for (int i = 0; i < all.length; i++) {
            if ((mode & (1 << (all.length - 1 - i))) != 0) {
                permissions.add(all[i]);
            }
        }
        return permissions;
    }

    private static void thisMachine(String ip) {
        if (!MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            throw new IllegalStateException(ip + " is not this machine: the monitor has no shell there");
        }
    }

    /**
     * The folder of the uploaded batch files, batch in the resource center's folder rc of the
     * monitor's home.
     */
    public static File getBatchDir() {
        return new File(RuntimeUtil.getMonitorPath(), "rc" + File.separator + "batch");
    }

    public void clearBatchFile() {
        FileUtil.del(getBatchDir());
    }

    /**
     * Keeps the uploaded batch file (part file), and puts its lines, "ip,server name,server
     * type,folder,port" each (a first line starting with ip is a header), in the list of servers
     * to create, in place of those not created yet. "上传成功", or what was wrong.
     */
    public Object uploadBatchServer(HttpServletRequest request) {
        List<String> lines;
        try {
            Part part = request.getPart("file");
            if (part == null) {
                return "没有上传文件";
            }
            File file = new File(getBatchDir(), new File(part.getSubmittedFileName()).getName());
            FileUtil.writeFromStream(part.getInputStream(), file);
            lines = FileUtil.readUtf8Lines(file);
        } catch (IOException | ServletException e) {
            return "上传失败: " + e.getMessage();
        }
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || (i == 0 && line.toLowerCase().startsWith("ip"))) {
                continue;
            }
            String[] fields = line.split("\\s*,\\s*");
            if (fields.length != 5) {
                return "第" + (i + 1) + "行格式不正确: " + line;
            }
            rows.add(new Object[]{UUID.randomUUID().toString().replace("-", ""), fields[0], fields[1], fields[2], fields[3], fields[4]});
        }
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        jdbcTemplate.update("delete from rc_batch_server where status = 0");
        jdbcTemplate.batchUpdate("insert into rc_batch_server(id, ip, server_name, server_type, install_path, server_port, status)"
                + " values(?, ?, ?, ?, ?, ?, 0)", rows);
        return "上传成功";
    }

    /**
     * Takes the servers (ids) off the list of servers to create; answers how many were, or the
     * failure without ids.
     */
    public Object deleteBatchServer(Map<String, Object> requestBody) {
        List<?> ids = (List<?>) requestBody.get("ids");
        if (ids == null) {
            return BaseControl.failed("未传入正确参数");
        }
        int deleted = 0;
        for (Object id : ids) {
            deleted += SpringContextUtil.getBean(JdbcTemplate.class).update("delete from rc_batch_server where id = ?", id);
        }
        return deleted;
    }

    /**
     * Creates each server of the list not created yet, as rcCreateServer does, and records how it
     * went (status 1 created, 2 refused; msg); answers the list.
     */
    public Object createBatchServer(Map<String, Object> requestBody) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for (Map<String, Object> row : jdbcTemplate.queryForList("select * from rc_batch_server where status = 0 order by ip, server_name")) {
            Map<String, Object> server = new HashMap<>();
            server.put("ip", row.get("ip"));
            server.put("serverName", row.get("server_name"));
            server.put("serverType", row.get("server_type"));
            server.put("installPath", row.get("install_path"));
            server.put("serverPort", row.get("server_port"));
            JSONObject result = (JSONObject) rcCreateServer(server);
            jdbcTemplate.update("update rc_batch_server set status = ?, msg = ? where id = ?",
                    result.getBooleanValue("status") ? 1 : 2, result.getString("msg"), row.get("id"));
        }
        return jdbcTemplate.queryForList("select * from rc_batch_server order by ip, server_name");
    }

    /**
     * Reports the machines of the list of servers to create (CreateServerWindowsService's
     * windowsBatchReportServer): for each ip, how it went.
     */
    public Object batchReportServer(Map<String, Object> requestBody) {
        List<MachineCheckInfo> machines = new ArrayList<>();
        for (String ip : SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select distinct ip from rc_batch_server where status = 0 order by ip", String.class)) {
            MachineCheckInfo machine = new MachineCheckInfo();
            machine.setIp(ip);
            machines.add(machine);
        }
        return new CreateServerWindowsService().windowsBatchReportServer((String) requestBody.get("targetPage"), machines);
    }

    /**
     * Creates a server (ip, serverName, serverType, installPath, serverPort) once
     * CreateMachineCheck's checks pass: its folder on the machine, and the server in the
     * registry (status 1, not started), with its Nacos config name (the data_id of its name in
     * up_micro_server) and its code folder (webapps/ROOT). {status: true, data: its id} or
     * {status: false, msg}.
     */
    public Object rcCreateServer(Map<String, Object> requestBody) {
        String message = CreateMachineCheck.check(requestBody);
        if (message != null) {
            return BaseControl.failed(message);
        }
        String ip = (String) requestBody.get("ip");
        String machineId = reportMachine(ip);
        String installPath = (String) requestBody.get("installPath");
        if (!RemoteFileUtil.createDir(machineId, installPath)) {
            return BaseControl.failed("创建安装目录失败: " + installPath);
        }
        String id = registerServer(machineId, (String) requestBody.get("serverName"), (String) requestBody.get("serverType"), installPath,
                String.valueOf(requestBody.get("serverPort")));
        createServerMark.put(ip, System.currentTimeMillis());
        return BaseControl.successed(id);
    }

    /**
     * Registers a server in its folder on the machine (status 1, not started), with its Nacos
     * config name (the data_id of its name in up_micro_server) and its code folder
     * (webapps/ROOT); answers its id.
     */
    static String registerServer(String machineId, String serverName, String serverType, String installPath, String serverPort) {
        String id = UUID.randomUUID().toString().replace("-", "");
        SpringContextUtil.getBean(JdbcTemplate.class).update("insert into server_info(id, machine_id, server_name, servertype, server_dir,"
                        + " serverport, serverstatus, deleted, data_id, rootdir) values(?, ?, ?, ?, ?, ?, 1, 0,"
                        + " (select data_id from up_micro_server where server_name = ?), ?)", id, machineId, serverName,
                serverType, installPath, serverPort, serverName, new File(installPath, "webapps/ROOT").getPath());
        return id;
    }

    /**
     * Takes a machine (machineId) out of the resource center: it is disabled and its servers are
     * deleted. Answers how many servers were.
     */
    public Object rcLogoutServer(Map<String, Object> requestBody) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        String machineId = (String) requestBody.get("machineId");
        if (jdbcTemplate.update("update machine_info set enable = 0 where id = ?", machineId) == 0) {
            return BaseControl.failed("没有这台服务器: " + machineId);
        }
        return BaseControl.successed(jdbcTemplate.update("update server_info set deleted = 1, del_time = ? where deleted = 0 and machine_id = ?",
                new Timestamp(System.currentTimeMillis()), machineId));
    }

    /**
     * The id of the machine with this ip, registered (enabled) now when it is not.
     */
    static String reportMachine(String ip) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        if (machineId == null) {
            machineId = MachineInfoManager.getInstance().newMachineId(ip);
            jdbcTemplate.update("insert into machine_info(id, ip, machine_name, enable) values(?, ?, ?, 1)", machineId, ip, ip);
        } else {
            jdbcTemplate.update("update machine_info set enable = 1 where id = ?", machineId);
        }
        return machineId;
    }
}
