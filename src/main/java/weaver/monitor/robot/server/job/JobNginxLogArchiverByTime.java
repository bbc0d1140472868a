package weaver.monitor.robot.server.job;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.server.util.NginxLogArchiver;

/**
 * 按照时间压缩日志
 */
@AnnotationJob(jobId = "JobNginxLogArchiverByTime", jobGroupId = "monitor-robot-server",
        triggerId = "JobNginxLogArchiverByTime", triggerGroupId = "monitor-robot-server", type = ConstantSchedulerType.CRON,
        cron = "0 0 0/1 * * ?") // 每小时
public class JobNginxLogArchiverByTime implements Job {

    private static Logger _logger = LogManager.getLogger(JobNginxLogArchiverByTime.class.getName());

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        _logger.info("nginx 日志压缩开始");

        // The name is already lowercased, so the prefix test matches every Windows variant, e.g.
        // "windows server 2019".
        String osname = System.getProperty("os.name").toLowerCase();
        if (osname.toLowerCase().startsWith("windows")) {
            _logger.info("windows环境不处理");
            return;
        }

        // IOException is logged, not rethrown, so Quartz records a normal completion; unchecked
        // exceptions still propagate.
        try {
            NginxLogArchiver.archiveNginxLog();
        } catch (IOException e) {
            _logger.error(e.getMessage(), e);
        }

        _logger.info("nginx 日志压缩结束");


    }
}
