package weaver.monitor.manager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The machines the monitor watches (table machine_info).
 */
public class MachineInfoManager {

    private static final MachineInfoManager INSTANCE = new MachineInfoManager();

    public static MachineInfoManager getInstance() {
        return INSTANCE;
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
}
