package weaver.monitor.common;

/**
 * How the findings of an examine rule are repaired.
 */
public enum RepairActionType {
    GENERAL
}
