package weaver.monitor.common;

/**
 * What a caller of the server registry is doing.
 */
public enum ActionType {
    OTHER,
    UPGRADE
}
