package weaver.monitor.rule.common.entity.e10LogLength;

import lombok.Builder;
import lombok.Data;

/**
 * The size of one log file; file type 0 is a plain file.
 */
@Data
@Builder
public class LogLength {
    private String logPath;
    private int fileType;
    private Long logLength;
}
