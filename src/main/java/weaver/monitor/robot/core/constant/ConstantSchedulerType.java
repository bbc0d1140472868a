package weaver.monitor.robot.core.constant;

/**
 * The kinds of schedule a robot job can have.
 */
public enum ConstantSchedulerType {
    CRON
}
