package weaver.monitor.common;

/**
 * The state of a robot's packet link to the monitor.
 */
public enum NettyStatusEnum {
    LOST(0),
    NORML(1);

    private final Integer type;

    NettyStatusEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
