package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * A service that an installation task puts on a machine (a row of server_machine).
 */
@Data
public class ServerMachine {

    private String id;
    private String taskId;
    private String serverType;
    private String serverName;
    private String machineId;
    private String serverPort;
    private String installPath;
    private String productName;
}
