package weaver.monitor.rule.common.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class LinuxOP {

    /**
     * The first port from fromPort on that nothing listens on the machine with this ip, or 0 when
     * every port up to 65535 is taken.
     */
    public static int getAvailablePort(String ip, int fromPort) {
        for (int port = fromPort; port <= 65535; port++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), 500);
            } catch (IOException e) {
                return port;
            }
        }
        return 0;
    }

    /**
     * The memory (MB) the machine has available now (free -m, run there by its robot).
     */
    public static long getFreeMemByMachineId(String machineId) {
        String free = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, "free -m | awk 'NR==2{print $7}'");
        return Long.parseLong(free.trim());
    }

    /**
     * The memory (MB) the services bound to the machine in the task start with.
     */
    public static long getUsedMem(String machineId, String taskId) {
        Long used = SpringContextUtil.getBean(JdbcTemplate.class).queryForObject("select sum(coalesce(m.init_xmx, 1024)) from server_machine sm "
                + "left join micro_server m on m.server_name = sm.server_name where sm.task_id = ? and sm.machine_id = ? and sm.deleted = 0",
                Long.class, taskId, machineId);
        return used == null ? 0 : used;
    }

    /**
     * The memory (MB) the machines have left for the task: what each has available less what its
     * bound services start with.
     */
    public static long getMachineFreeMem(List<String> machineIds, String taskId) {
        long free = 0;
        for (String machineId : machineIds) {
            free += getFreeMemByMachineId(machineId) - getUsedMem(machineId, taskId);
        }
        return free;
    }

    /**
     * The memory (MB) the services (each name once per instance; a comma-joined entry counts
     * each) start with: their init_xmx, 1024 when unknown.
     */
    public static long getServerNeedMem(List<String> serverNames, String taskId) {
        long need = 0;
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for (String entry : serverNames) {
            for (String serverName : entry.split(",")) {
                List<Long> xmx = jdbcTemplate.queryForList("select init_xmx from micro_server where server_name = ? and init_xmx is not null",
                        Long.class, serverName);
                need += xmx.isEmpty() ? 1024 : xmx.get(0);
            }
        }
        return need;
    }
}
