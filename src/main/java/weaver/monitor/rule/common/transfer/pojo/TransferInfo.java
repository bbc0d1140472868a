package weaver.monitor.rule.common.transfer.pojo;

import lombok.Data;

/**
 * A service package of the migration: the name of the service's folder, and the package file's
 * path under the monitor's folder.
 */
@Data
public class TransferInfo {
    private String name;
    private String serverPathInEmonitor;
}
