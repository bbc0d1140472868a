package weaver.monitor.rule.common.ui.systemMigration.services;

import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * Changes the ips of a monolith on several machines: a server whose weaver.properties names
 * another address than its machine's gets that address rewritten to its machine's ip in its
 * config files; the old address of the master node (the servers on the monitor's machine) is
 * rewritten in the config files of every node.
 */
public class SingleMulityChangeIpService {

    /**
     * Each server's old address to its machine's ip, in its own config files.
     */
    public static String mulityModifyServerConfig() {
        StringBuilder changed = new StringBuilder();
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            String host = SingleStandAloneChangeIpService.getDeployHost(server);
            if (host == null || host.trim().length() < 1 || host.trim().equals(server.getMachineInfo().getIp())) {
                continue;
            }
            int count = SingleStandAloneChangeIpService.replaceIpInConfig(server, host.trim(), server.getMachineInfo().getIp());
            changed.append(server.getServerName()).append("(").append(host.trim()).append("->").append(server.getMachineInfo().getIp())
                    .append(",").append(count).append("个文件) ");
        }
        if (changed.length() < 1) {
            return "各节点配置中的IP与所在机器一致，无需修改";
        }
        SystemMigrationLogger.info("多节点修改服务配置:" + changed);
        return "修改完成:" + changed.toString().trim();
    }

    /**
     * The master node's old address (by the weaver.properties of its first server) to its
     * machine's ip, in the config files of every server.
     */
    public static String changeIpMasterNodeIp() {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        ServerInfo master = null;
        String oldIp = null;
        for (ServerInfo server : servers) {
            if (server.getMachineInfo() != null && server.getIsMasterNode() == 1) {
                oldIp = SingleStandAloneChangeIpService.getDeployHost(server);
                if (oldIp != null && oldIp.trim().length() > 0) {
                    master = server;
                    break;
                }
            }
        }
        if (master == null) {
            return "未找到主节点服务的配置信息";
        }
        oldIp = oldIp.trim();
        String newIp = master.getMachineInfo().getIp();
        if (oldIp.equals(newIp)) {
            return "主节点IP未变化，无需修改";
        }
        int count = 0;
        for (ServerInfo server : servers) {
            count += SingleStandAloneChangeIpService.replaceIpInConfig(server, oldIp, newIp);
        }
        SystemMigrationLogger.info("主节点IP由" + oldIp + "修改为" + newIp + "，修改配置文件数:" + count);
        return "主节点IP由" + oldIp + "修改为" + newIp + "，共修改" + count + "个配置文件";
    }
}
