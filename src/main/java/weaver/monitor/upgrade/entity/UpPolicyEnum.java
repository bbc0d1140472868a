package weaver.monitor.upgrade.entity;

/**
 * The policies that split the selected services into batches.
 */
public enum UpPolicyEnum {
    HALF("half", "各模块服务等量分配");

    private final String key;

    private final String name;

    UpPolicyEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
