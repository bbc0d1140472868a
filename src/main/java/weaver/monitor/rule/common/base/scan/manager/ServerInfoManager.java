package weaver.monitor.rule.common.base.scan.manager;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * The servers registered with the monitor (table server_info), each with its machine. Every
 * call reads the database and hands back a list of its own.
 */
public class ServerInfoManager {

    private static final ServerInfoManager INSTANCE = new ServerInfoManager();

    public static ServerInfoManager getInstance(ActionType actionType) {
        return INSTANCE;
    }

    public List<ServerInfo> getAllServerInfos() {
        return query(" where s.deleted = 0");
    }

    public List<ServerInfo> getServerInfosByID(String id) {
        return query(" where s.deleted = 0 and s.id = ?", id);
    }

    public List<ServerInfo> getServerInfosByIp(String ip) {
        return query(" join machine_info m on m.id = s.machine_id where s.deleted = 0 and m.ip = ?", ip);
    }

    public List<ServerInfo> getServerInfosByServerName(String serverName) {
        return query(" where s.deleted = 0 and s.server_name = ?", serverName);
    }

    /**
     * The E10 Java services (type E10_MICRO), each a Tomcat with its bin/catalina.sh.
     */
    public List<ServerInfo> getAllE10JavaServerInfos() {
        return query(" where s.deleted = 0 and s.servertype = ?", "E10_MICRO");
    }

    /**
     * The servers of that name, and those whose name includes it.
     */
    public List<ServerInfo> getServerInfoByServerNameOrServerInclude(String serverName) {
        return query(" where s.deleted = 0 and s.server_name like concat('%', ?, '%')", serverName);
    }

    /**
     * The servers of the machines of that name that were deleted within the time span.
     */
    public List<ServerInfo> getHistoryServerInfosByMachineNameAndDel(String machineName, Date delStart, Date delEnd) {
        return query(" join machine_info m on m.id = s.machine_id where s.deleted = 1 and m.machine_name = ? and s.del_time between ? and ?",
                machineName, delStart, delEnd);
    }

    /**
     * The servers on the machine this monitor runs on.
     */
    public List<ServerInfo> getLocalServerInfos() {
        return getAllServerInfos().stream()
                .filter(serverInfo -> serverInfo.getMachineInfo() != null
                        && MachineInfoManager.getInstance().isMasterMonitor_ByIp(serverInfo.getMachineInfo().getIp()))
                .collect(Collectors.toList());
    }

    /**
     * One page of the servers of that type, status, cold standby and attach (each when not null),
     * whose name, ip or port hold every keyword, as far as the role sees them (serverId: that
     * server only).
     */
    public IPage<ServerInfo> getByTypeAndKeywordAndStatusForPage(Page<ServerInfo> page, String type, Integer serverStatus, List<String> keywords,
                                                                 Integer cold, Integer attach, Integer roleId, String serverId) {
        IPage<ServerInfo> servers = SpringContextUtil.getBean(ServerInfoMapper.class)
                .selectServerPage(page, type, serverStatus, keywords, cold, attach, roleId, serverId);
        for (ServerInfo server : servers.getRecords()) {
            server.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoById(server.getMachineId()));
        }
        return servers;
    }

    /**
     * One page of the servers of every type with that status (when not null), whose name, ip or
     * port hold every keyword.
     */
    public IPage<ServerInfo> getByKeywordAndStatusForPage(Page<ServerInfo> page, Integer serverStatus, List<String> keywords) {
        return getByTypeAndKeywordAndStatusForPage(page, null, serverStatus, keywords, null, null, null, null);
    }

    /**
     * A server of the installation plan (a server_machine row) as a server, with its machine.
     */
    public ServerInfo makeServerMachineToServerInfo(Map<String, Object> serverMachine) {
        ServerInfo server = new ServerInfo((String) serverMachine.get("id"));
        server.setServerName((String) serverMachine.get("server_name"));
        server.setServertype((String) serverMachine.get("server_type"));
        server.setServerport((String) serverMachine.get("server_port"));
        server.setServerDir((String) serverMachine.get("install_path"));
        server.setServerstatus((Integer) serverMachine.get("status"));
        server.setMachineId((String) serverMachine.get("machine_id"));
        server.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoById(server.getMachineId()));
        return server;
    }

    private List<ServerInfo> query(String where, Object... args) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<ServerInfo> servers = jdbcTemplate.query("select s.* from server_info s" + where,
                new BeanPropertyRowMapper<>(ServerInfo.class), args);
        for (ServerInfo server : servers) {
            server.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoById(server.getMachineId()));
        }
        return servers;
    }

    public List<ServerInfo> getServerInfosByType(String type) {
        return query(" where s.deleted = 0 and s.servertype = ?", type);
    }
}
