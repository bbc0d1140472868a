package weaver.monitor.vo.output.check;

import lombok.Data;

/**
 * Whether a database could be reached, and the error when not.
 */
@Data
public class CheckDbResult {
    private Boolean success;
    private String msg;
}
