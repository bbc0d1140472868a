package weaver.monitor.rule.common.entity.install;

import lombok.Data;

/**
 * An installation of the system; status 4 is a finished one.
 */
@Data
public class ServerInstallTask {
    private String id;
    private Integer status;
    private String installType;
}
