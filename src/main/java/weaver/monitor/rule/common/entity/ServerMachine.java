package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * A service in use on a machine (a row of server_machine).
 */
@Data
public class ServerMachine {

    private String id;
    private String serverName;
}
