package weaver.monitor.rule.common.entity.check;

import lombok.Data;

/**
 * The NFS main folder that a machine mounts, and the NFS host it comes from.
 */
@Data
public class NfsSetting {
    private Integer enable;
    private String localMachineId;
    private String nfsPath;
    private String nfsIp;
}
