package weaver.monitor.rule.common.cluster;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The checks before a server is created on a machine.
 */
public class CreateMachineCheck {

    /**
     * Checks that a server (ip, serverName, serverPort, installPath) can be created: the machine
     * is this one or has a registered robot, the port is a port that no registered server of the
     * machine has (nor, on this machine, any process), and the folder does not exist yet.
     * {status: true} or {status: false, msg}.
     */
    public Object CreateSingleMachineCheck(Map<String, Object> requestBody) {
        String message = check(requestBody);
        return message == null ? BaseControl.successed("校验通过") : BaseControl.failed(message);
    }

    /**
     * The first failed check's message, or null.
     */
    static String check(Map<String, Object> requestBody) {
        String ip = (String) requestBody.get("ip");
        String serverName = (String) requestBody.get("serverName");
        String port = requestBody.get("serverPort") == null ? null : String.valueOf(requestBody.get("serverPort"));
        String installPath = (String) requestBody.get("installPath");
        if (ip == null || ip.isEmpty() || serverName == null || serverName.isEmpty() || installPath == null || installPath.isEmpty()) {
            return "请填写服务器IP、服务名称和安装目录";
        }
        if (port == null || !port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
            return "端口不正确: " + port;
        }
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        boolean local = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
        if (!local && jdbcTemplate.queryForObject("select count(*) from monitoragent where ip = ?", Integer.class, ip) == 0) {
            return "服务器执行机未注册: " + ip;
        }
        List<String> users = jdbcTemplate.queryForList("select s.server_name from server_info s join machine_info m on m.id = s.machine_id"
                + " where s.deleted = 0 and m.ip = ? and s.serverport = ?", String.class, ip, port);
        if (!users.isEmpty()) {
            return "端口" + port + "已被服务" + users.get(0) + "占用";
        }
        if (local && !free(Integer.parseInt(port))) {
            return "端口" + port + "已被占用";
        }
        boolean exists = local ? new File(installPath).exists()
                : RemoteFileUtil.existsForMachineId(installPath, MachineInfoManager.getInstance().getMachineIdByIp(ip));
        if (exists) {
            return "安装目录已存在: " + installPath;
        }
        return null;
    }

    private static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
