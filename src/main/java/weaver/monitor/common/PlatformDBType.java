package weaver.monitor.common;

/**
 * The database the monitor keeps its data in.
 */
public enum PlatformDBType {
    H2, MYSQL, ORACLE, PG
}
