package weaver.monitor.upgrade.entity;

/**
 * The kinds of container an upgrade runs on.
 */
public enum ContainerTypeEnum {
    DOCKER("docker"),
    K8S("k8s");

    private final String key;

    ContainerTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
