package weaver.monitor.manager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.cluster.AppClusterConfig;

import weaver.monitor.util.SpringContextUtil;

/**
 * The machines the monitor watches (table machine_info).
 */
public class MachineInfoManager {

    private static final MachineInfoManager INSTANCE = new MachineInfoManager();

    /**
     * The id that the migration knows the monitor's own machine by.
     */
    public static final String MASTER_MACHINE_ID = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";

    public static MachineInfoManager getInstance() {
        return INSTANCE;
    }

    public MachineInfo getMachineInfoById(String id) {
        List<MachineInfo> machines = SpringContextUtil.getBean(JdbcTemplate.class)
                .query("select * from machine_info where id = ?", new BeanPropertyRowMapper<>(MachineInfo.class), id);
        return machines.isEmpty() ? null : machines.get(0);
    }

    public List<MachineInfo> getEnableMachineInfo() {
        return SpringContextUtil.getBean(JdbcTemplate.class)
                .query("select * from machine_info where enable = 1", new BeanPropertyRowMapper<>(MachineInfo.class));
    }

    /**
     * The enabled machines that run an E10 micro service or the E10 front end.
     */
    public List<MachineInfo> getEnableE10_MicroAndE10FrontMachineInfo() {
        return SpringContextUtil.getBean(JdbcTemplate.class).query("select * from machine_info m where enable = 1 and exists "
                        + "(select 1 from server_info s where s.machine_id = m.id and s.deleted = 0 and (s.servertype = 'E10_MICRO' or s.server_name = 'e10-front'))",
                new BeanPropertyRowMapper<>(MachineInfo.class));
    }

    /**
     * The id of the machine with this ip, or null when none is registered.
     */
    public String getMachineIdByIp(String ip) {
        List<String> ids = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select id from machine_info where ip = ?", String.class, ip);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Whether the machine is the one this monitor runs on.
     */
    public boolean isMasterMonitor(String machineId) {
        List<String> ips = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select ip from machine_info where id = ?", String.class, machineId);
        return !ips.isEmpty() && isMasterMonitor_ByIp(ips.get(0));
    }

    /**
     * Whether the ip is one of this machine's addresses.
     */
    public boolean isMasterMonitor_ByIp(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The machine with this ip, or null when none is registered.
     */
    public MachineInfo getMachineInfoByIp(String ip) {
        List<MachineInfo> machines = SpringContextUtil.getBean(JdbcTemplate.class)
                .query("select * from machine_info where ip = ?", new BeanPropertyRowMapper<>(MachineInfo.class), ip);
        return machines.isEmpty() ? null : machines.get(0);
    }

    /**
     * The registered machine this monitor runs on; registered now, with the intranet ip of
     * setting local.intranet.ip, when there is none.
     */
    public synchronized MachineInfo getLocalMachine() {
        for (MachineInfo machine : getEnableMachineInfo()) {
            if (isMasterMonitor_ByIp(machine.getIp())) {
                return machine;
            }
        }
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        if (getMachineIdByIp(ip) == null) {
            SpringContextUtil.getBean(JdbcTemplate.class).update("insert into machine_info(id, ip, machine_name) values(?, ?, ?)",
                    newMachineId(ip), ip, ip);
        }
        return getMachineInfoByIp(ip);
    }

    /**
     * The id to register a machine with this ip under: MASTER_MACHINE_ID for the monitor's own
     * machine while no machine has it, else a new one.
     */
    public String newMachineId(String ip) {
        if (isMasterMonitor_ByIp(ip) && getMachineInfoById(MASTER_MACHINE_ID) == null) {
            return MASTER_MACHINE_ID;
        }
        return UUID.randomUUID().toString().replace("-", "");
    }
}
