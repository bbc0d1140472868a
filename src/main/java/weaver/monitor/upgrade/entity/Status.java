package weaver.monitor.upgrade.entity;

/**
 * The steps of an upgrade task, in order.
 */
public enum Status {
    CREATE_TASK(1),
    START_UPGRADE(2),
    UPLOAD_PACKAGE(3),
    SELECT_SERVERS(4),
    TRANSFER_PACKAGE(5),
    CHECK_DB(6),
    OVERWRITE_FILE(7),
    EXECUTE_SQL(8),
    PRODUCT_IMAGE(9),
    UPGRADE_SUCCESS(10);

    private final double value;

    Status(double value) {
        this.value = value;
    }

    public String getKey() {
        return name();
    }

    public double getValue() {
        return value;
    }

    public static Status keyOf(String key) {
        return valueOf(key);
    }
}
