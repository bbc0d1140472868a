package weaver.monitor.robot.core.entity;

import lombok.Data;

/**
 * A server on the robot's machine.
 */
@Data
public class ServerInfo {
    private String id;
    private String serverName;
    private String servertype;
    private String serverDir;
}
