/*
 * Deletes log-level configurations whose stored time has already passed. On each run it loads
 * every row through the mapper, compares each row's time with the current time, and passes the id
 * of each expired row to the log management service for deletion.
 */
package weaver.monitor.rule.common.scanRobot;

import java.util.Date;
import java.util.List;

import weaver.monitor.bean.LoggingConfigVO;
import weaver.monitor.rule.common.entity.LoggingLevelConfig;
import weaver.monitor.rule.common.mapper.LogginfLevelConfigMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.LogManagementService;
import weaver.monitor.util.SpringContextUtil;

/**
 * @Description 扫描nacos日志级别配置，删除已过期的配置
 */
public class ScanNacosLog extends CronScheduleRuleTemplate {
    /**
     * Resolved from the Spring context once, when the class is initialized, and shared by all
     * runs.
     */
    private static LogginfLevelConfigMapper logginfLevelConfigMapper = (LogginfLevelConfigMapper) SpringContextUtil.getBean(LogginfLevelConfigMapper.class);

    @Override
    public void process() {
        // A null wrapper in selectList puts no condition on the query, so every stored
        // configuration is checked.
        List<LoggingLevelConfig> loggingLevelConfigs = logginfLevelConfigMapper.selectList(null);

        for (LoggingLevelConfig loggingLevelConfig : loggingLevelConfigs) {
            Date time = loggingLevelConfig.getTime();
            Date currentDate =  new Date();
            long timeDifference = getTimeDifference(currentDate, loggingLevelConfig.getTime());
            // A positive difference means the configured time is in the past: with a time five
            // minutes ago the difference is 300000 ms and the row is deleted, while a future time
            // gives a negative value and the row is kept.
            if (timeDifference>0) {
                LogManagementService.getInstance().deleteLoggingConfig(LoggingConfigVO.builder().id(loggingLevelConfig.getId()).build());
            }
        }
    }


    /**
     * 计算两个时间点的时间差（以毫秒为单位）
     * @param currentDate 当前时间
     * @param futureDate 未来时间
     * @return 两个时间点的时间差（以毫秒为单位）
     */
    private long getTimeDifference(Date currentDate, Date futureDate) {
        // Positive when futureDate is earlier than currentDate.
        return currentDate.getTime() - futureDate.getTime();
    }

}
