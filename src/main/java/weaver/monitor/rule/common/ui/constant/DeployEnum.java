package weaver.monitor.rule.common.ui.constant;

/**
 * How the system is deployed (the deploy of install.conf, the install type of a task).
 */
public enum DeployEnum {

    MERGE("merge"),
    STANDALONE("standalone"),
    ADD("add"),
    SPLIT("split"),
    FUSION("fusion");

    private final String type;

    DeployEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
