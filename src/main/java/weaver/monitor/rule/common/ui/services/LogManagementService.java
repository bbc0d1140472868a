package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * The log folders the monitor keeps track of, one or more for each server.
 */
public class LogManagementService {

    private static final LogManagementService INSTANCE = new LogManagementService();

    public static LogManagementService getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the logs folder of every server that has none registered yet: &lt;server
     * folder&gt;/logs, with files named after the server.
     */
    public synchronized void initServiceMsg() {
        ServerLogManagerMapper mapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (server.getServerDir() == null
                    || mapper.selectCount(new QueryWrapper<ServerLogManager>().eq("server_id", server.getId())) > 0) {
                continue;
            }
            ServerLogManager manager = new ServerLogManager();
            manager.setServerId(server.getId());
            manager.setLogPath(new File(server.getServerDir(), "logs").getPath());
            manager.setFileName(server.getServerName());
            mapper.insert(manager);
        }
    }
}
