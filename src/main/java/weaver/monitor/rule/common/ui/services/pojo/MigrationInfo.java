package weaver.monitor.rule.common.ui.services.pojo;

import lombok.Builder;
import lombok.Data;

/**
 * A service to be installed on a machine in the migration: its package, folder, version files,
 * port and heap (MB).
 */
@Data
@Builder
public class MigrationInfo {
    private String ip;
    private String machineId;
    private String warName;
    private String serverName;
    private String installPath;
    private String versionPath;
    private Integer port;
    private Long xmx;
}
