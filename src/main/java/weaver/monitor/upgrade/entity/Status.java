package weaver.monitor.upgrade.entity;

/**
 * The steps of an upgrade task, in order.
 */
public enum Status {
    CREATE_TASK(1),
    UPGRADE_SUCCESS(99);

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
}
