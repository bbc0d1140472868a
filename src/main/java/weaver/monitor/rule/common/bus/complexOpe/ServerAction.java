package weaver.monitor.rule.common.bus.complexOpe;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.http.client.config.RequestConfig;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.request.TemporaryReq;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Operations on the servers the monitor watches.
 */
public class ServerAction {

    public static final String HEALTH_URL = "/remote/emonitor/health";

    public static final String NACOS_INSTANCE_PATH = "/nacos/v1/ns/instance";

    private static final ServerAction INSTANCE = new ServerAction();

    /**
     * The names the operation log (table operation_log) gives a start and a stop.
     */
    private static final String START = "startserver.json", STOP = "stopserver.json";

    private static final RequestConfig PROBE_CONFIG = RequestConfig.custom()
            .setConnectTimeout(3000).setConnectionRequestTimeout(3000).setSocketTimeout(3000).build();

    public static ServerAction getInstance() {
        return INSTANCE;
    }

    /**
     * Checks a server and records what it found: 1 when nothing listens on its port, 5 when its
     * process listens but its health address does not answer, 6 when it answers. On the monitor's
     * own machine the pid is that of the process listening on the port. A changed status is
     * recorded with its time.
     */
    public ServerInfo getStatus(ServerInfo serverInfo) {
        ServerInfo server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverInfo.getId()).get(0);
        Integer previous = server.getServerstatus();
        String ip = server.getMachineInfo().getIp();
        int port = Integer.parseInt(server.getServerport());
        if (!listening(ip, port)) {
            server.setServerstatus(1);
            server.setPid(null);
        } else {
            if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
                server.setPid(findListeningPid(port));
            }
            server.setServerstatus(answers(server.getServerUrl() + HEALTH_URL) ? 6 : 5);
        }
        SpringContextUtil.getBean(JdbcTemplate.class).update("update server_info set serverstatus = ?, pid = ? where id = ?",
                server.getServerstatus(), server.getPid(), server.getId());
        if (!server.getServerstatus().equals(previous)) {
            SpringContextUtil.getBean(JdbcTemplate.class).update("merge into server_info_update_status_time(id, update_time) key(id) values(?, ?)",
                    server.getId(), new Timestamp(System.currentTimeMillis()));
        }
        return server;
    }

    public ServerInfo getStatus(String serverId) {
        return getStatus(new ServerInfo(serverId));
    }

    /**
     * The status of the server whose id is params' "id".
     */
    public ServerInfo getStatus(Map<String, Object> params) {
        return getStatus((String) params.get("id"));
    }

    /**
     * Takes a service instance out of the rotation of the registry (the Nacos server of setting
     * nacos.addr): the instance is marked disabled, until it registers anew when it starts again.
     * Answers the registry's reply.
     */
    public String temporaryUpDown(TemporaryReq req) {
        String url = "http://" + SystemSetting.getRealProperty("nacos.addr", "127.0.0.1:8848") + NACOS_INSTANCE_PATH
                + "?serviceName=" + req.getServerName() + "&ip=" + req.getIp() + "&port=" + req.getPort() + "&enabled=false";
        return HttpRequest.put(url).timeout(10000).execute().body();
    }

    /**
     * Starts the server (id) with its own start script: bin/startup.sh in its folder, or else
     * start.sh there. False when it has neither.
     */
    public boolean startServer(Map<String, Object> params) {
        return runScript((String) params.get("id"), START, "bin/startup.sh", "start.sh");
    }

    /**
     * Starts the server, as startServer with its id.
     */
    public boolean startServer(ServerInfo serverInfo) {
        return runScript(serverInfo.getId(), START, "bin/startup.sh", "start.sh");
    }

    /**
     * Stops the server (id) with its own stop script: bin/shutdown.sh in its folder, or else
     * stop.sh there. False when it has neither.
     */
    public boolean stopServer(Map<String, Object> params) {
        return runScript((String) params.get("id"), STOP, "bin/shutdown.sh", "stop.sh");
    }

    /**
     * Starts each server of serverIds (ids separated by commas): for each id, whether it had a
     * start script, or the reason it could not be started. Without serverIds, the failure.
     */
    public Object batchStartserver(Map<String, Object> params) {
        if (params.get("serverIds") == null) {
            return BaseControl.failed("未传入正确参数");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (String id : String.valueOf(params.get("serverIds")).split(",")) {
            try {
                result.put(id, runScript(id, START, "bin/startup.sh", "start.sh"));
            } catch (RuntimeException e) {
                result.put(id, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Stops each server of serverIds (ids separated by commas), as batchStartserver starts them.
     */
    public Object batchStopserver(Map<String, Object> params) {
        if (params.get("serverIds") == null) {
            return BaseControl.failed("未传入正确参数");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (String id : String.valueOf(params.get("serverIds")).split(",")) {
            try {
                result.put(id, runScript(id, STOP, "bin/shutdown.sh", "stop.sh"));
            } catch (RuntimeException e) {
                result.put(id, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Checks each server (getStatus) and sends {id, serverstatus, pid} of each to the target page.
     */
    public void batchCheckServerStatus(String targetPage, String[] serverIds) {
        for (String id : serverIds) {
            ServerInfo server = getStatus(id);
            JSONObject message = new JSONObject();
            message.put("id", server.getId());
            message.put("serverstatus", server.getServerstatus());
            message.put("pid", server.getPid());
            SendWsProcessor.getInstance().sendWebsocket(targetPage, message.toJSONString());
        }
    }

    /**
     * Waits, at most millis ms, until something listens on the server's port (listening true) or
     * nothing does (false); answers whether it came to that.
     */
    public boolean awaitListening(String serverId, boolean listening, long millis) {
        ServerInfo server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        long end = System.currentTimeMillis() + millis;
        while (listening(server.getMachineInfo().getIp(), Integer.parseInt(server.getServerport())) != listening) {
            if (System.currentTimeMillis() > end || !ThreadUtil.sleep(500)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the first script that the server's folder holds, with sh in the script's folder: here
     * when the server is on the monitor's machine, else by the robot there (execCommand). The
     * operation goes into the operation log; after a start, once the server listens (within five
     * minutes), its status and pid are recorded as getStatus finds them.
     */
    private static boolean runScript(String serverId, String operation, String... scripts) {
        ServerInfo server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        for (String script : scripts) {
            File file = new File(server.getServerDir(), script);
            if (!RemoteFileUtil.existsForMachineId(file.getPath(), server.getMachineId())) {
                continue;
            }
            String command = "cd '" + file.getParent() + "' && sh " + file.getName();
            if (MachineInfoManager.getInstance().isMasterMonitor(server.getMachineId())) {
                CommandUtil.execSystemCommand(command);
            } else {
                Map<String, Object> call = new HashMap<>();
                call.put("command", command);
                HttpClient.doPostSecurity("execCommand", "e-monitor-robot-server", server.getMachineInfo().getIp(), call, 1800000, 10000);
            }
            SpringContextUtil.getBean(JdbcTemplate.class).update("insert into operation_log(operation_name, introduce, operation_time) values(?, ?, ?)",
                    operation, server.getServerName() + " " + serverId, new Timestamp(System.currentTimeMillis()));
            if (START.equals(operation)) {
                ThreadUtil.execAsync(() -> {
                    if (INSTANCE.awaitListening(serverId, true, 300000)) {
                        INSTANCE.getStatus(serverId);
                    }
                }, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Whether the server is being started: status 3 (starting) or 4 (started, being checked).
     */
    public boolean isStarting(String serverId) {
        List<Integer> status = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select serverstatus from server_info where id = ?", Integer.class, serverId);
        return !status.isEmpty() && status.get(0) != null && (status.get(0) == 3 || status.get(0) == 4);
    }

    private static boolean listening(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean answers(String url) {
        try {
            return AppHttpClient.getInstance().httpGet(url, Const.UTF8_CHARSET, PROBE_CONFIG) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The pid of the local process listening on the TCP port, read from /proc; null when none is
     * found.
     */
    static Integer findListeningPid(int port) {
        String inode = null;
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            try {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] fields = line.trim().split("\\s+");
                    // local address is "ADDR:PORT" in hex; state 0A is LISTEN
                    if (fields.length > 9 && fields[1].endsWith(String.format(":%04X", port)) && "0A".equals(fields[3])) {
                        inode = fields[9];
                    }
                }
            } catch (IOException e) {
                // no such table on this system
            }
        }
        if (inode == null) {
            return null;
        }
        String socket = "socket:[" + inode + "]";
        try (Stream<Path> processes = Files.list(Paths.get("/proc"))) {
            List<Path> pids = processes.filter(p -> p.getFileName().toString().matches("\\d+")).collect(java.util.stream.Collectors.toList());
            for (Path process : pids) {
                try (Stream<Path> fds = Files.list(process.resolve("fd"))) {
                    if (fds.anyMatch(fd -> {
                        try {
                            return socket.equals(Files.readSymbolicLink(fd).toString());
                        } catch (IOException e) {
                            return false;
                        }
                    })) {
                        return Integer.valueOf(process.getFileName().toString());
                    }
                } catch (IOException e) {
                    // a process that ended or that this user may not read
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
