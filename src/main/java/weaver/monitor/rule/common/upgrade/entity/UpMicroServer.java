package weaver.monitor.rule.common.upgrade.entity;

import lombok.Data;

/**
 * A micro service as the upgrades know it (table up_micro_server): its config on the Nacos
 * config server (dataId), and the version it was last upgraded to, and when.
 */
@Data
public class UpMicroServer {
    private String serverName;
    private String dataId;
    private String version;
    private String updateTime;
}
