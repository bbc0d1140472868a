package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * One statement of an upgrade SQL file, the table it works on and the service whose database
 * it runs on.
 */
@Data
public class Script {

    private String id;

    private String sqlfileId;

    private String sqlTargetName;

    private String serverId;
}
