package weaver.monitor.common;

/**
 * What an examine rule looks at.
 */
public enum ExamineType {
    应用服务
}
