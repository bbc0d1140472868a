package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeCopyMigrtaionService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.vo.input.ServerConfigIptVO;

/**
 * The migration of the micro services (E10_MICRO; a deployment not in Tomcat): the node copy's
 * wizard steps over every micro service, copying them (migrationStart) or moving them
 * (migrationStartNew); one service moved at once (handle); and the services' settings.
 */
public class MigrationMicroservice extends NodeCopyMigrtaionService {

    @Override
    protected String kind() {
        return "micro";
    }

    @Override
    protected void setCopyFlag(boolean flag) {
    }

    @Override
    protected List<ServerInfo> sourceServers(Map<String, Object> task) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
    }

    public void clearMigrationTask(Map<String, Object> requestBody) {
        cleanTask();
    }

    public Object migrationStartNew(Map<String, Object> requestBody) {
        return start(requestBody, true);
    }

    /**
     * Moves one micro service (serverId) into a folder (targetPath) and port (targetPort) of a
     * machine (targetMachineId) once the migration's checks pass; whether it was moved.
     */
    public Object handle(Map<String, Object> requestBody) {
        String serverId = (String) requestBody.get("serverId");
        List<ServerInfo> sources = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        String targetPort = requestBody.get("targetPort") == null ? null : String.valueOf(requestBody.get("targetPort"));
        String message = check(sources.isEmpty() || !"E10_MICRO".equals(sources.get(0).getServertype()) ? null : sources.get(0),
                (String) requestBody.get("targetMachineId"), (String) requestBody.get("targetPath"), targetPort, serverId);
        if (message != null) {
            SystemMigrationLogger.info("微服务" + serverId + "迁移未开始: " + message);
            return false;
        }
        try {
            migrate(sources.get(0), (String) requestBody.get("targetMachineId"), (String) requestBody.get("targetPath"), targetPort, true,
                    "micro-" + serverId);
            return true;
        } catch (RuntimeException | IOException e) {
            SystemMigrationLogger.info("微服务" + serverId + "迁移失败: " + e);
            return false;
        }
    }

    /**
     * The micro services by name, each with its nodes: {id, ip, serverport, serverstatus}.
     */
    public Object getServerNode() {
        Map<String, List<Map<String, Object>>> nodes = new LinkedHashMap<>();
        for (ServerInfo server : sourceServers(null)) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", server.getId());
            node.put("ip", server.getMachineInfo() == null ? null : server.getMachineInfo().getIp());
            node.put("serverport", server.getServerport());
            node.put("serverstatus", server.getServerstatus());
            nodes.computeIfAbsent(server.getServerName(), name -> new ArrayList<>()).add(node);
        }
        return BaseControl.successed(nodes);
    }

    /**
     * Sets configKey=configValue in the install.conf of each server (serverIds), in place of the
     * line of that key or as a new line: for each server, true or why not.
     */
    public Object batchConfigUpdate(ServerConfigIptVO serverConfigIptVO) {
        String key = serverConfigIptVO.getConfigKey();
        if (key == null || !key.matches("[A-Za-z0-9_.\\-]+") || serverConfigIptVO.getServerIds() == null) {
            return BaseControl.failed("配置项不正确: " + key);
        }
        String line = key + "=" + (serverConfigIptVO.getConfigValue() == null ? "" : serverConfigIptVO.getConfigValue());
        Map<String, Object> result = new LinkedHashMap<>();
        for (String serverId : serverConfigIptVO.getServerIds()) {
            List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
            if (servers.isEmpty()) {
                result.put(serverId, "没有这个服务");
                continue;
            }
            String path = new File(servers.get(0).getServerDir(), "install.conf").getPath();
            try {
                String conf = RemoteFileUtil.read(path, servers.get(0).getMachineId());
                conf = conf == null ? "" : conf;
                String pattern = "(?im)^\\s*" + java.util.regex.Pattern.quote(key) + "\\s*=.*$";
                if (java.util.regex.Pattern.compile(pattern).matcher(conf).find()) {
                    conf = conf.replaceAll(pattern, java.util.regex.Matcher.quoteReplacement(line));
                } else {
                    conf = conf + (conf.isEmpty() || conf.endsWith("\n") ? "" : "\n") + line + "\n";
                }
                RemoteFileUtil.writeToFile(path, conf, servers.get(0).getMachineId());
                result.put(serverId, true);
            } catch (RuntimeException e) {
                result.put(serverId, e.getMessage());
            }
        }
        return result;
    }
}
