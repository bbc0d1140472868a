package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * A front end of the watched system: its build folder, the machine that holds it and its server.
 */
@Data
public class FrontInfo {
    private String buildPath;
    private String ip;
    private String machineId;
    private String serverId;
}
