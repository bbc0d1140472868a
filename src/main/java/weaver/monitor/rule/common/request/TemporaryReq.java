package weaver.monitor.rule.common.request;

import lombok.Data;

/**
 * A service instance to take out of rotation for a while.
 */
@Data
public class TemporaryReq {
    private String ip;
    private String serverName;
    private Integer port;
    private String installPath;
    private Boolean isMasterNode;
}
