package weaver.monitor.rule.common.cluster;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Brings the monitor's record of a server (table server_info) in line with the server as it runs.
 */
public class SyncServerIdService {

    /**
     * Checks the server and records its status and pid, as ServerAction.getStatus does; answers
     * the server as recorded now.
     */
    public static ServerInfo syncServerInfo(ServerInfo serverInfo) {
        return ServerAction.getInstance().getStatus(serverInfo);
    }

    /**
     * Registers each service that the installation task installed (its server_machine rows in
     * status 4) and that no server of that machine and folder stands for yet, as the resource
     * center creates a server: once for each machine and folder, however often it was bound.
     */
    public static void registerInstalledServers(String taskId) {
        Set<String> registered = new HashSet<>();
        for (Map<String, Object> row : SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select * from server_machine sm"
                + " where sm.task_id = ? and sm.status = 4 and sm.deleted = 0 and not exists (select 1 from server_info si"
                + " where si.machine_id = sm.machine_id and si.server_dir = sm.install_path and si.deleted = 0)", taskId)) {
            if (registered.add(row.get("machine_id") + " " + row.get("install_path"))) {
                CreateServerService.registerServer((String) row.get("machine_id"), (String) row.get("server_name"), (String) row.get("server_type"),
                        (String) row.get("install_path"), (String) row.get("server_port"));
            }
        }
    }
}
