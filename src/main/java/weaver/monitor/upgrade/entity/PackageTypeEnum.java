package weaver.monitor.upgrade.entity;

/**
 * The kinds of upgrade package: a plain one, or one whose jars are replaced by rules (SDK).
 */
public enum PackageTypeEnum {
    DEFAULT_TYPE(0),
    SDK_UP(1);

    private final int code;

    PackageTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static PackageTypeEnum parse(int code) {
        for (PackageTypeEnum type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return DEFAULT_TYPE;
    }
}
