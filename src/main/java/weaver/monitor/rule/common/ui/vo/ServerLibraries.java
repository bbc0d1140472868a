package weaver.monitor.rule.common.ui.vo;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A server's library folder and the libraries in it.
 */
@Data
@Builder
public class ServerLibraries {
    private String libPath;
    private List<JarFileVO> libFiles;
}
