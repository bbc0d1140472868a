package weaver.monitor.rule.common.entity;

import lombok.Builder;
import lombok.Data;

/**
 * A service that runs inside another one.
 */
@Data
@Builder
public class IncludeServer {
    private String serverName;
}
