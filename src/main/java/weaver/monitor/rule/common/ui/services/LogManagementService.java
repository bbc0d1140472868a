package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import weaver.monitor.bean.LoggingConfigVO;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.LoggingLevelConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.LogginfLevelConfigMapper;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The log folders the monitor keeps track of, one or more for each server, and the log-level
 * overrides put into the servers' Nacos configs for a while.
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

    /**
     * Ends a log-level override: takes the property it put out of its Nacos config, then deletes
     * its row.
     */
    public void deleteLoggingConfig(LoggingConfigVO loggingConfigVO) {
        LogginfLevelConfigMapper mapper = SpringContextUtil.getBean(LogginfLevelConfigMapper.class);
        LoggingLevelConfig config = mapper.selectById(loggingConfigVO.getId());
        String content = NacosUtil.getConfig(config.getDataId(), config.getGroupName());
        if (content != null) {
            Pattern property = Pattern.compile("\\s*" + Pattern.quote("logging.level." + config.getLoggerName()) + "\\s*[=:].*");
            String kept = Arrays.stream(content.split("\n", -1))
                    .filter(line -> !property.matcher(line).matches())
                    .collect(Collectors.joining("\n"));
            NacosUtil.publishConfig(config.getDataId(), config.getGroupName(), kept);
        }
        mapper.deleteById(config.getId());
    }
}
