package weaver.monitor.vo.output;

import lombok.Builder;
import lombok.Data;

/**
 * The overview of the watched system: its addresses, deployment, middleware, operating system
 * and databases.
 */
@Data
@Builder
public class SystemOutOptVO {
    private String oaOnlineURL;
    private String oaPrivateURL;
    private boolean isStandAlone;
    private boolean isDocker;
    private String xcSys;
    private boolean aroundDocker;
    private String configPath;
    private String middleType;
    private Boolean isXc;
    private String systemType;
    private Boolean isLinuxXc;
    private String systemInfo;
    private String dbType;
    private boolean dbN;
    private boolean dbIsDocker;
    private String monitorDbType;
    private Boolean E10MonitorDBisStandAlone;
    private String E10DBIp;
    private String E10DBPort;
    private String E10DBPath;
    private boolean monitorIsDocker;
}
