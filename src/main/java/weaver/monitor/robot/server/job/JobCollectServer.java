package weaver.monitor.robot.server.job;

import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.server.action.ActionServer;
import weaver.monitor.robot.server.action.SystemEventService;
import weaver.monitor.robot.server.action.SystemInfoService;
import weaver.monitor.robot.server.entity.SystemInfo;

/**
 * Quartz cron puts seconds first, so "0/10" in the seconds field fires at 0, 10, 20… seconds of
 * every minute.
 */
@AnnotationJob(jobId = "jobCollectServer", jobGroupId = "monitor-robot-server", triggerId = "jobCollectServer", triggerGroupId = "monitor-robot-server", type = ConstantSchedulerType.CRON, cron = "0/10 * * * * ?") // 每10s执行一次
public class JobCollectServer implements Job {
    // 日志主体
    private static Logger _logger = LogManager.getLogger(JobCollectServer.class.getName());

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        _logger.debug("collect jobCollectServer info");

        // Collection and send errors are only printed, so the CPU, memory and load updates below
        // still run on every tick.
        try {
            //获取系统信息
            SystemInfo systemInfo = new SystemInfoService().getSystemInfo();
            //发送数据给服务端
            SendMsgProcessor.getInstance().sendDataToServer("server", "SystemInfoPacketHandler", systemInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActionServer actionServer = ActionServer.getInstance();
        actionServer.setCpu();
        actionServer.setMem();
        actionServer.setLoadAvg();

        //只监听 linux 系统事件
        if (SystemUtils.IS_OS_LINUX) {
            ExecutorService executorService = ExecutorFactory.getSingleThreadExecutor("systemEventThread");
            // watch() runs on the named executor instead of the Quartz worker thread, so execute
            // returns without waiting for it.
            executorService.execute(() -> {
                SystemEventService.getInstance().watch();   //监听系统事件
            });
        }

    }


}
