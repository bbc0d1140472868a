package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * What a command run on a machine printed, and whether it could be run there.
 */
@Data
public class XcShellResult {
    private String result;
    private boolean success;
}
