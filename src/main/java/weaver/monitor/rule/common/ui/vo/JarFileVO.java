package weaver.monitor.rule.common.ui.vo;

import lombok.Builder;
import lombok.Data;

/**
 * A library of a server: its name, size and when it was last changed.
 */
@Data
@Builder
public class JarFileVO {
    private String jarName;
    private String fileSize;
    private String lastModifyTime;
}
