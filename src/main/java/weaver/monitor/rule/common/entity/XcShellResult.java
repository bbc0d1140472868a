package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * What a command run on a machine printed.
 */
@Data
public class XcShellResult {
    private String result;
}
