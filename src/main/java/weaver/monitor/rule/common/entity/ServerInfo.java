package weaver.monitor.rule.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PermissionDTO;
import weaver.monitor.manager.MachineInfoManager;

/**
 * A server registered with the monitor (table server_info), with the machine it runs on.
 * Server status: 1 not started, 5 process up but not answering, 6 normal. Its config on the Nacos
 * config server is dataId. Attach and rootdir (the folder of its code) are columns too; the
 * fields after machineInfo are only shown on the pages.
 */
@Data
@NoArgsConstructor
public class ServerInfo {
    private String id;
    private String machineId;
    private String serverName;
    private String servertype;
    private String serverDir;
    private String serverport;
    private Integer serverstatus;
    private Integer pid;
    private Integer monitorstatus;
    private String scanGroupName;
    private String dataId;
    private Integer attach;
    private String rootdir;
    private MachineInfo machineInfo;
    private String serverForUrl;
    private String password;
    private Boolean colony;
    private List<ServerInfo> colonyServer;
    private String midName;
    private String xmx;
    private String xms;
    private String dbPort;
    private String dbUrl;
    private String dbUser;
    private String moduleName;
    private String serverDesc;
    private List<IncludeServer> includeServers;
    private String image;
    private String containerStatus;
    private String checkMessage;
    private String leveldbOrder;
    private Integer hasLeveldbNodes;
    private String version;
    private String assemblageFlag;
    private String updateTime;
    private List<PermissionDTO> permissions;
    private String startFailedReason;

    public ServerInfo(String id) {
        this.id = id;
    }

    @JSONField(serialize = false)
    public String getServerUrl() {
        return "http://" + machineInfo.getIp() + ":" + serverport;
    }

    @JSONField(serialize = false)
    public String getIpPortServer() {
        return machineInfo.getIp() + ":" + serverport;
    }

    @JSONField(serialize = false)
    public String getIpPortServerName() {
        return machineInfo.getIp() + ":" + serverport + "/" + serverName;
    }

    /**
     * The server's folder.
     */
    @JSONField(serialize = false)
    public String getInstallPath() {
        return serverDir;
    }

    /**
     * 1 when the server runs on the monitor's machine, else 0.
     */
    @JSONField(serialize = false)
    public Integer getIsMasterNode() {
        return MachineInfoManager.getInstance().isMasterMonitor_ByIp(machineInfo.getIp()) ? 1 : 0;
    }
}
