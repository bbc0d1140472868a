package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.zeroturnaround.zip.ZipUtil;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * The node copy wizard (Tomcat deployment): a task (table rc_migration_task) copies the chosen
 * servers of a source machine to the bound target machines. Its steps: create the task, list the
 * source's servers, save the chosen ones (rc_migration_server), list and bind the target machines
 * with their install folders (rc_migration_machine), distribute the servers to them by hand or
 * round robin, check the environment, and start: on a thread of its own, each server's folder is
 * zipped, unpacked into &lt;install folder&gt;/&lt;server name&gt; on its target, given its new port
 * and registered as a new server, which is then started; the progress goes to the target page.
 * Clearing ends the task. Task status: 0 open, 1 migrating, 2 done, 3 failed.
 */
public class NodeCopyMigrtaionService {

    /**
     * Whether a node copy task is open.
     */
    public static boolean copyFlag = false;

    protected final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * The kind of this wizard's tasks.
     */
    protected String kind() {
        return "copy";
    }

    /**
     * Whether the source servers are taken away (stopped and deleted) once copied.
     */
    protected boolean move() {
        return false;
    }

    protected void setCopyFlag(boolean flag) {
        copyFlag = flag;
    }

    /**
     * The servers that the task may migrate: those of its source machine.
     */
    protected List<ServerInfo> sourceServers(Map<String, Object> task) {
        List<ServerInfo> servers = new ArrayList<>();
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (server.getMachineId() != null && server.getMachineId().equals(task.get("source_machine_id"))) {
                servers.add(server);
            }
        }
        return servers;
    }

    /**
     * Opens a task (sourceMachineId: the machine whose servers are copied): {status: true, data:
     * the task id}, or refused while a task of this wizard is open.
     */
    public Object migrationCreateTask(Map<String, Object> requestBody) {
        List<String> open = jdbcTemplate.queryForList("select id from rc_migration_task where kind = ?", String.class, kind());
        if (!open.isEmpty()) {
            JSONObject refused = BaseControl.failed("已有迁移任务,请先清除");
            refused.put("data", open.get(0));
            return refused;
        }
        String sourceMachineId = (String) requestBody.get("sourceMachineId");
        if (!"micro".equals(kind()) && MachineInfoManager.getInstance().getMachineInfoById(sourceMachineId) == null) {
            return BaseControl.failed("请选择源节点");
        }
        String taskId = UUID.randomUUID().toString().replace("-", "");
        jdbcTemplate.update("insert into rc_migration_task(id, kind, source_machine_id, status, create_time) values(?, ?, ?, 0, ?)",
                taskId, kind(), sourceMachineId, new Timestamp(System.currentTimeMillis()));
        setCopyFlag(true);
        return BaseControl.successed(taskId);
    }

    /**
     * Clears the tasks of this wizard; a migration under way stops before its next server.
     */
    public void cleanTask() {
        for (String taskId : jdbcTemplate.queryForList("select id from rc_migration_task where kind = ?", String.class, kind())) {
            jdbcTemplate.update("delete from rc_migration_server where task_id = ?", taskId);
            jdbcTemplate.update("delete from rc_migration_machine where task_id = ?", taskId);
            jdbcTemplate.update("delete from rc_migration_task where id = ?", taskId);
        }
        setCopyFlag(false);
    }

    /**
     * The servers the task (taskId) may migrate, each with chosen: whether it is chosen.
     */
    public Object getAllServiceObj(Map<String, Object> requestBody) {
        Map<String, Object> task = task(requestBody);
        if (task == null) {
            return BaseControl.failed("迁移任务不存在");
        }
        List<String> chosen = chosenIds(task);
        List<Map<String, Object>> services = new ArrayList<>();
        for (ServerInfo server : sourceServers(task)) {
            Map<String, Object> service = new LinkedHashMap<>();
            service.put("id", server.getId());
            service.put("serverName", server.getServerName());
            service.put("servertype", server.getServertype());
            service.put("ip", server.getMachineInfo() == null ? null : server.getMachineInfo().getIp());
            service.put("serverport", server.getServerport());
            service.put("serverDir", server.getServerDir());
            service.put("chosen", chosen.contains(server.getId()));
            services.add(service);
        }
        return BaseControl.successed(services);
    }

    /**
     * Saves the servers (serverIds) that the task migrates, in place of those chosen before.
     */
    public Object saveMigrationSourceObj(Map<String, Object> requestBody) {
        Map<String, Object> task = openTask(requestBody);
        if (task == null) {
            return BaseControl.failed("迁移任务不存在或正在迁移");
        }
        List<?> serverIds = (List<?>) requestBody.get("serverIds");
        if (serverIds == null || serverIds.isEmpty()) {
            return BaseControl.failed("请选择要迁移的服务");
        }
        Map<String, ServerInfo> servers = new HashMap<>();
        sourceServers(task).forEach(server -> servers.put(server.getId(), server));
        for (Object serverId : serverIds) {
            if (!servers.containsKey(String.valueOf(serverId))) {
                return BaseControl.failed("不是可迁移的服务: " + serverId);
            }
        }
        jdbcTemplate.update("delete from rc_migration_server where task_id = ?", task.get("id"));
        for (Object serverId : serverIds) {
            jdbcTemplate.update("insert into rc_migration_server(task_id, server_id, server_name, status) values(?, ?, ?, 0)",
                    task.get("id"), String.valueOf(serverId), servers.get(String.valueOf(serverId)).getServerName());
        }
        return BaseControl.successed(serverIds.size());
    }

    /**
     * The enabled machines, each with bound (whether the task migrates to it) and its install
     * folder.
     */
    public Object getAllBindListObj(Map<String, Object> requestBody) {
        Map<String, Object> task = task(requestBody);
        if (task == null) {
            return BaseControl.failed("迁移任务不存在");
        }
        return BaseControl.successed(jdbcTemplate.queryForList("select m.id, m.ip, m.machine_name, b.install_path,"
                + " case when b.machine_id is null then false else true end bound from machine_info m"
                + " left join rc_migration_machine b on b.machine_id = m.id and b.task_id = ? where m.enable = 1 order by m.ip", task.get("id")));
    }

    /**
     * Binds the target machines (machines: [{machineId, installPath}]) with the folders the
     * servers go into, in place of those bound before; the distribution is cleared.
     */
    public Object saveTargetInstallPath(Map<String, Object> requestBody) {
        Map<String, Object> task = openTask(requestBody);
        if (task == null) {
            return BaseControl.failed("迁移任务不存在或正在迁移");
        }
        List<?> machines = (List<?>) requestBody.get("machines");
        if (machines == null || machines.isEmpty()) {
            return BaseControl.failed("请选择目标服务器");
        }
        for (Object item : machines) {
            Map<?, ?> machine = (Map<?, ?>) item;
            String installPath = (String) machine.get("installPath");
            if (MachineInfoManager.getInstance().getMachineInfoById((String) machine.get("machineId")) == null) {
                return BaseControl.failed("没有这台服务器: " + machine.get("machineId"));
            }
            if (installPath == null || !(installPath.startsWith("/") || installPath.matches("[A-Za-z]:[\\\\/].*"))) {
                return BaseControl.failed("安装目录须为绝对路径: " + installPath);
            }
        }
        jdbcTemplate.update("delete from rc_migration_machine where task_id = ?", task.get("id"));
        for (Object item : machines) {
            Map<?, ?> machine = (Map<?, ?>) item;
            jdbcTemplate.update("insert into rc_migration_machine(task_id, machine_id, install_path) values(?, ?, ?)",
                    task.get("id"), machine.get("machineId"), machine.get("installPath"));
        }
        jdbcTemplate.update("update rc_migration_server set target_machine_id = null, target_path = null, target_port = null where task_id = ?",
                task.get("id"));
        return BaseControl.successed(machines.size());
    }

    /**
     * Puts a chosen server (serverId) on a bound machine (machineId), by hand: into its install
     * folder, on the server's port when that is free there, else on the next free one.
     */
    public Object distributeMachine(Map<String, Object> requestBody) {
        Map<String, Object> task = openTask(requestBody);
        if (task == null) {
            return BaseControl.failed("迁移任务不存在或正在迁移");
        }
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from rc_migration_server where task_id = ? and server_id = ?",
                task.get("id"), requestBody.get("serverId"));
        List<String> paths = jdbcTemplate.queryForList("select install_path from rc_migration_machine where task_id = ? and machine_id = ?",
                String.class, task.get("id"), requestBody.get("machineId"));
        if (rows.isEmpty() || paths.isEmpty()) {
            return BaseControl.failed("服务未选择或服务器未绑定");
        }
        distribute(task, rows.get(0), (String) requestBody.get("machineId"), paths.get(0));
        return BaseControl.successed(jdbcTemplate.queryForMap("select * from rc_migration_server where task_id = ? and server_id = ?",
                task.get("id"), requestBody.get("serverId")));
    }

    /**
     * Puts each chosen server not yet put on a machine on the bound machines in turn; false when
     * there are no chosen servers or no bound machines.
     */
    public boolean saveAutoDistribute(Map<String, Object> requestBody) {
        Map<String, Object> task = openTask(requestBody);
        if (task == null) {
            return false;
        }
        List<Map<String, Object>> machines = jdbcTemplate.queryForList("select * from rc_migration_machine where task_id = ? order by machine_id",
                task.get("id"));
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from rc_migration_server where task_id = ? order by server_name, server_id",
                task.get("id"));
        if (machines.isEmpty() || rows.isEmpty()) {
            return false;
        }
        int next = 0;
        for (Map<String, Object> row : rows) {
            if (row.get("target_machine_id") == null) {
                Map<String, Object> machine = machines.get(next++ % machines.size());
                distribute(task, row, (String) machine.get("machine_id"), (String) machine.get("install_path"));
            }
        }
        return true;
    }

    private void distribute(Map<String, Object> task, Map<String, Object> row, String machineId, String installPath) {
        ServerInfo server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) row.get("server_id")).get(0);
        jdbcTemplate.update("update rc_migration_server set target_machine_id = null, target_port = null where task_id = ? and server_id = ?",
                task.get("id"), row.get("server_id"));
        int port = Integer.parseInt(server.getServerport());
        while (portTaken(machineId, String.valueOf(port), null)) {
            port++;
        }
        jdbcTemplate.update("update rc_migration_server set target_machine_id = ?, target_path = ?, target_port = ? where task_id = ? and server_id = ?",
                machineId, new File(installPath, server.getServerName()).getPath(), String.valueOf(port), task.get("id"), row.get("server_id"));
    }

    /**
     * Gives a distributed server (id) of the task another port; false when the task is not open,
     * the server is not distributed, or the port is not a port or is taken on its machine.
     */
    public boolean modifyPort(String id, String port, String taskId) {
        Map<String, Object> body = new HashMap<>();
        body.put("taskId", taskId);
        Map<String, Object> task = openTask(body);
        if (task == null || !port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
            return false;
        }
        List<String> machines = jdbcTemplate.queryForList("select target_machine_id from rc_migration_server where task_id = ? and server_id = ?"
                + " and target_machine_id is not null", String.class, taskId, id);
        if (machines.isEmpty() || portTaken(machines.get(0), port, id)) {
            return false;
        }
        return jdbcTemplate.update("update rc_migration_server set target_port = ? where task_id = ? and server_id = ?", port, taskId, id) == 1;
    }

    /**
     * Whether the port is taken on the machine: by a registered server, by another server of an
     * open task, or, on this machine, by any process.
     */
    protected boolean portTaken(String machineId, String port, String exceptServerId) {
        if (jdbcTemplate.queryForObject("select count(*) from server_info where deleted = 0 and machine_id = ? and serverport = ?",
                Integer.class, machineId, port) > 0) {
            return true;
        }
        if (jdbcTemplate.queryForObject("select count(*) from rc_migration_server where target_machine_id = ? and target_port = ?"
                + " and (status = 0 or status = 1) and server_id <> ?", Integer.class, machineId, port, String.valueOf(exceptServerId)) > 0) {
            return true;
        }
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            try (ServerSocket socket = new ServerSocket(Integer.parseInt(port))) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks each chosen server: that it is distributed, that its source folder exists, that its
     * target machine is this one or has a registered robot, that its target folder does not exist
     * yet and that its port is free there. {status, data: [{serverId, serverName, status, msg}]}.
     */
    public Object checkEnvMethod(Map<String, Object> requestBody) {
        Map<String, Object> task = task(requestBody);
        if (task == null) {
            return BaseControl.failed("迁移任务不存在");
        }
        List<Map<String, Object>> checks = checks(task);
        JSONObject result = checks.stream().allMatch(check -> Boolean.TRUE.equals(check.get("status")))
                ? BaseControl.successed(checks) : BaseControl.failed("环境检查未通过");
        result.put("data", checks);
        return result;
    }

    private List<Map<String, Object>> checks(Map<String, Object> task) {
        List<Map<String, Object>> checks = new ArrayList<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList("select * from rc_migration_server where task_id = ? order by server_name, server_id",
                task.get("id"))) {
            Map<String, Object> check = new LinkedHashMap<>();
            check.put("serverId", row.get("server_id"));
            check.put("serverName", row.get("server_name"));
            String message = check(row);
            check.put("status", message == null);
            check.put("msg", message == null ? "检查通过" : message);
            checks.add(check);
        }
        return checks;
    }

    private String check(Map<String, Object> row) {
        String machineId = (String) row.get("target_machine_id");
        if (machineId == null) {
            return "未分配服务器";
        }
        List<ServerInfo> sources = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) row.get("server_id"));
        return check(sources.isEmpty() ? null : sources.get(0), machineId, (String) row.get("target_path"), (String) row.get("target_port"),
                (String) row.get("server_id"));
    }

    /**
     * The first failed check of migrating the server to the folder and port of the machine, or
     * null.
     */
    protected String check(ServerInfo source, String machineId, String targetPath, String port, String exceptServerId) {
        try {
            if (source == null || !RemoteFileUtil.existsForMachineId(source.getServerDir(), source.getMachineId())) {
                return "源服务目录不存在";
            }
            if (MachineInfoManager.getInstance().getMachineInfoById(machineId) == null) {
                return "目标服务器不存在";
            }
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            if (!MachineInfoManager.getInstance().isMasterMonitor(machineId) && jdbcTemplate.queryForObject(
                    "select count(*) from monitoragent where ip = ?", Integer.class, ip) == 0) {
                return "目标服务器执行机未注册: " + ip;
            }
            if (RemoteFileUtil.existsForMachineId(targetPath, machineId)) {
                return "目标目录已存在: " + targetPath;
            }
            if (port == null || portTaken(machineId, port, exceptServerId)) {
                return "端口已被占用: " + port;
            }
        } catch (RuntimeException e) {
            return "检查失败: " + e.getMessage();
        }
        return null;
    }

    /**
     * Starts the migration of the task (taskId) once every check passes; its progress goes to
     * the target page (targetPage) as {taskId, serverName, done, total, status, msg}.
     */
    public Object migrationStart(Map<String, Object> requestBody) {
        return start(requestBody, move());
    }

    protected Object start(Map<String, Object> requestBody, boolean move) {
        Map<String, Object> task = openTask(requestBody);
        if (task == null) {
            return BaseControl.failed("迁移任务不存在或正在迁移");
        }
        List<Map<String, Object>> checks = checks(task);
        if (checks.isEmpty() || !checks.stream().allMatch(check -> Boolean.TRUE.equals(check.get("status")))) {
            JSONObject refused = BaseControl.failed("环境检查未通过");
            refused.put("data", checks);
            return refused;
        }
        String taskId = (String) task.get("id");
        if (jdbcTemplate.update("update rc_migration_task set status = 1 where id = ? and status = 0", taskId) == 0) {
            return BaseControl.failed("迁移任务正在迁移");
        }
        String targetPage = (String) requestBody.get("targetPage");
        new Thread(() -> migrateTask(taskId, targetPage, move), "migration-" + taskId).start();
        return BaseControl.successed(taskId);
    }

    private void migrateTask(String taskId, String targetPage, boolean move) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from rc_migration_server where task_id = ? order by server_name, server_id",
                taskId);
        int done = 0;
        boolean failed = false;
        for (Map<String, Object> row : rows) {
            if (jdbcTemplate.queryForObject("select count(*) from rc_migration_task where id = ?", Integer.class, taskId) == 0) {
                return;
            }
            String serverId = (String) row.get("server_id");
            progress(targetPage, taskId, (String) row.get("server_name"), done, rows.size(), 1, "开始迁移");
            jdbcTemplate.update("update rc_migration_server set status = 1 where task_id = ? and server_id = ?", taskId, serverId);
            try {
                String newServerId = migrate(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0),
                        (String) row.get("target_machine_id"), (String) row.get("target_path"), (String) row.get("target_port"), move, taskId);
                jdbcTemplate.update("update rc_migration_server set status = 2, new_server_id = ?, msg = ? where task_id = ? and server_id = ?",
                        newServerId, "迁移完成", taskId, serverId);
                progress(targetPage, taskId, (String) row.get("server_name"), ++done, rows.size(), 2, "迁移完成");
            } catch (RuntimeException | IOException e) {
                failed = true;
                SystemMigrationLogger.info("迁移" + row.get("server_name") + "失败: " + e);
                jdbcTemplate.update("update rc_migration_server set status = 3, msg = ? where task_id = ? and server_id = ?",
                        String.valueOf(e.getMessage()), taskId, serverId);
                progress(targetPage, taskId, (String) row.get("server_name"), ++done, rows.size(), 3, "迁移失败: " + e.getMessage());
            }
        }
        jdbcTemplate.update("update rc_migration_task set status = ? where id = ?", failed ? 3 : 2, taskId);
        progress(targetPage, taskId, null, done, rows.size(), failed ? 3 : 2, failed ? "迁移结束,有服务迁移失败" : "迁移结束");
    }

    private static void progress(String targetPage, String taskId, String serverName, int done, int total, int status, String msg) {
        JSONObject message = new JSONObject();
        message.put("taskId", taskId);
        message.put("serverName", serverName);
        message.put("done", done);
        message.put("total", total);
        message.put("status", status);
        message.put("msg", msg);
        SystemMigrationLogger.info(message.toJSONString());
        if (targetPage != null) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, message.toJSONString());
        }
    }

    /**
     * Migrates one server: its folder is zipped (by the robot of its machine when that is not this
     * one, which then drops its copy) into &lt;monitor home&gt;/rc/migration/&lt;work&gt;, unpacked
     * into the target folder (pushed to the target machine's robot) and dropped, its port set in
     * its install.conf (line port=) and conf/server.xml (port="..."), and it is registered there as
     * a new server and started. With move, the source server is stopped and deleted before the new
     * one is registered. Answers the new server's id.
     */
    protected String migrate(ServerInfo source, String machineId, String targetPath, String port, boolean move, String work) throws IOException {
        File zip = new File(RuntimeUtil.getMonitorPath(), "rc" + File.separator + "migration" + File.separator + work + File.separator + source.getId() + ".zip");
        zip.getParentFile().mkdirs();
        if (MachineInfoManager.getInstance().isMasterMonitor(source.getMachineId())) {
            ZipUtil.pack(new File(source.getServerDir()), zip);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("serverDir", source.getServerDir());
            params.put("realBakPath", new File(source.getServerDir()).getParent() + File.separator + "migration-" + work);
            params.put("serverName", source.getId() + ".zip");
            JSONObject reply = JSON.parseObject(HttpClient.doPostSecurity("serviceCompression", "e-monitor-robot-server",
                    source.getMachineInfo().getIp(), params, 1800000, 10000));
            if (reply.getIntValue("status") != 1 || "fileNotExists".equals(reply.getString("data"))
                    || !HttpClient.postDownLoadSecurity(source.getMachineInfo().getIp(), reply.getString("data"), zip.getPath(), 10000, 1800000)) {
                throw new IOException("源服务目录压缩失败: " + reply);
            }
            Map<String, Object> clean = new HashMap<>();
            clean.put("tempFolderPath", params.get("realBakPath"));
            HttpClient.doPostSecurity("cleanTempFiles", "e-monitor-robot-server", source.getMachineInfo().getIp(), clean);
        }
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            ZipUtil.unpack(zip, new File(targetPath));
        } else {
            HttpClient.postUpdateSecurity(MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), true, targetPath,
                    Collections.singletonList(zip.getPath()));
        }
        FileUtil.del(zip.getParentFile());
        String installConf = new File(targetPath, "install.conf").getPath();
        String conf = RemoteFileUtil.read(installConf, machineId);
        if (conf != null) {
            RemoteFileUtil.writeToFile(installConf, conf.replaceAll("(?im)^(\\s*port\\s*=).*$", "$1" + port), machineId);
        }
        String serverXml = new File(targetPath, "conf" + File.separator + "server.xml").getPath();
        String xml = RemoteFileUtil.read(serverXml, machineId);
        if (xml != null) {
            RemoteFileUtil.writeToFile(serverXml, xml.replace("port=\"" + source.getServerport() + "\"", "port=\"" + port + "\""), machineId);
        }
        if (move) {
            Map<String, Object> stop = new HashMap<>();
            stop.put("id", source.getId());
            ServerAction.getInstance().stopServer(stop);
            jdbcTemplate.update("update server_info set deleted = 1, del_time = ? where id = ?", new Timestamp(System.currentTimeMillis()), source.getId());
        }
        String newServerId = UUID.randomUUID().toString().replace("-", "");
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, servertype, server_dir, serverport, serverstatus, deleted, data_id)"
                        + " values(?, ?, ?, ?, ?, ?, 1, 0, ?)", newServerId, machineId, source.getServerName(), source.getServertype(), targetPath, port,
                source.getDataId());
        Map<String, Object> start = new HashMap<>();
        start.put("id", newServerId);
        ServerAction.getInstance().startServer(start);
        return newServerId;
    }

    protected Map<String, Object> task(Map<String, Object> requestBody) {
        List<Map<String, Object>> tasks = jdbcTemplate.queryForList("select * from rc_migration_task where id = ? and kind = ?",
                requestBody.get("taskId"), kind());
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * The task, when it is not migrating yet.
     */
    protected Map<String, Object> openTask(Map<String, Object> requestBody) {
        Map<String, Object> task = task(requestBody);
        return task == null || ((Number) task.get("status")).intValue() != 0 ? null : task;
    }

    private List<String> chosenIds(Map<String, Object> task) {
        return jdbcTemplate.queryForList("select server_id from rc_migration_server where task_id = ?", String.class, task.get("id"));
    }
}
