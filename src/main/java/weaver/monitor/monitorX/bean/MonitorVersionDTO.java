package weaver.monitor.monitorX.bean;

import lombok.Data;

/**
 * The latest version of the monitor that is published.
 */
@Data
public class MonitorVersionDTO {

    private String latestVersion;
}
