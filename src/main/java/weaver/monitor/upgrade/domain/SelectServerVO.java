package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A service chosen for the upgrade.
 */
@Data
public class SelectServerVO {

    private String serverId;

    private String serverName;

    private String ip;
}
