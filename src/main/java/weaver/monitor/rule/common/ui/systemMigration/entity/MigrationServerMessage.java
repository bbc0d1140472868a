package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.Data;

/**
 * A packed service: where it was (lastIp) and where it now is (ip).
 */
@Data
public class MigrationServerMessage {

    private String serverName;
    private String lastIp;
    private String ip;
}
