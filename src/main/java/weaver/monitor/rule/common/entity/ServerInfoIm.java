package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A service of the IM server.
 */
@Data
@AllArgsConstructor
public class ServerInfoIm {
    private String serverName;
}
