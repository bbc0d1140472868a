package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * One finding of an upgrade's report on one service (table up_upgrade_report).
 */
@Data
public class UpgradeReport {

    private String taskId;

    private ReportEnum reportType;

    private String serverName;

    private String ip;

    private String title;

    private String detail;

    /**
     * The sections of the report, in their order.
     */
    public enum ReportEnum {
        FILE_CHANGE("文件变动检查"),
        FILE_LIST("文件列表检查"),
        JAR_DUPLICATE("jar包冲突检查");

        private final String name;

        ReportEnum(String name) {
            this.name = name;
        }

        public String getKey() {
            return name();
        }

        public String getName() {
            return name;
        }
    }
}
