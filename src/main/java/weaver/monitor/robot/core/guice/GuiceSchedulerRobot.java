package weaver.monitor.robot.core.guice;

import com.google.inject.Singleton;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import weaver.monitor.robot.core.annotation.AnnotationJob;

/**
 * The robot's Quartz scheduler; jobs are scheduled as their {@link AnnotationJob} says.
 */
@Singleton
public class GuiceSchedulerRobot {

    private final Scheduler scheduler;

    public GuiceSchedulerRobot() throws SchedulerException {
        scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.start();
    }

    public void addJob(Job job) throws SchedulerException {
        AnnotationJob annotation = job.getClass().getAnnotation(AnnotationJob.class);
        scheduler.scheduleJob(
                JobBuilder.newJob(job.getClass()).withIdentity(annotation.jobId(), annotation.jobGroupId()).build(),
                TriggerBuilder.newTrigger().withIdentity(annotation.triggerId(), annotation.triggerGroupId())
                        .withSchedule(CronScheduleBuilder.cronSchedule(annotation.cron())).build());
    }

    public void shutdown() throws SchedulerException {
        scheduler.shutdown();
    }
}
