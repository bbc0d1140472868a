package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.Data;

/**
 * The Nacos config of a migrated service: its data id and its old and new address.
 */
@Data
public class NacosMessage {

    private String taskId;
    private String nowIp;
    private String serverName;
    private String sourceIp;
    private String data_id;
}
