package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.vo.output.check.CheckDbResult;

public class DBUtil {

    public static final String BUILT_IN = "内置数据库";

    public static final String OUTSIDE = "外部数据库";

    public static final String IN_CONTAINER = "容器内部署";

    public static final String NORMAL = "普通部署";

    /**
     * The system's database, from spring.datasource.url of its config weaver.properties on the
     * Nacos config server: dbType (mysql, ...), mysqlIp and mysqlPort; dbMode built-in when a
     * server named mysql is registered on that ip (mysqlInstallPath its folder), else outside;
     * deploy in container when that server runs in docker; monitorDbDeploy in container when the
     * system, the monitor with it, runs in docker (setting dockerEnv = 1); isUseMonitorDb false,
     * the monitor's H2 database being its own.
     */
    public static Map<String, Object> getE10DbInfo() {
        Map<String, Object> info = new HashMap<>();
        String url = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.datasource.url");
        info.put("dbMode", OUTSIDE);
        info.put("deploy", NORMAL);
        if (url != null && url.startsWith("jdbc:") && url.indexOf(':', 5) > 0) {
            String dbType = url.substring(5, url.indexOf(':', 5));
            info.put("dbType", dbType);
            if ("mysql".equals(dbType)) {
                String ip = AppDbUtils.getDbIp(url, dbType);
                info.put("mysqlIp", ip);
                info.put("mysqlPort", String.valueOf(AppDbUtils.getDbPort(url, ip)));
                List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("mysql");
                servers.removeIf(server -> server.getMachineInfo() == null || !ip.equals(server.getMachineInfo().getIp()));
                if (!servers.isEmpty()) {
                    info.put("dbMode", BUILT_IN);
                    info.put("mysqlInstallPath", servers.get(0).getServerDir());
                    info.put("deploy", ServiceUtil.isDockerDeploy("mysql") ? IN_CONTAINER : NORMAL);
                }
            }
        }
        info.put("monitorDbDeploy", OutputMessageService.isDockerEnv() ? IN_CONTAINER : NORMAL);
        info.put("isUseMonitorDb", false);
        return info;
    }

    /**
     * Whether the machine's robot can connect to the database (params url, username, password).
     */
    public static CheckDbResult remoteCheckDbConnection(String machineId, Map<String, String> dbParams) throws RobotStatusException {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (MonitorAgentStatusHelper.checkAgentLose(machineInfo)) {
            throw new RobotStatusException("the robot of " + machineInfo.getIp() + " is not connected");
        }
        String reply = HttpClient.doPostSecurity("checkDbConnection", "e-monitor-robot-e10", machineInfo.getIp(), new HashMap<>(dbParams));
        return JSON.parseObject(reply).getJSONObject("data").toJavaObject(CheckDbResult.class);
    }
}
