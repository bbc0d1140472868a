package weaver.monitor.rule.common.warn;

/**
 * How serious a warning is.
 */
public enum WarnLevel {
    HIGH, MID, LOW
}
