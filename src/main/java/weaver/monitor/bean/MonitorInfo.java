package weaver.monitor.bean;

import lombok.Data;

/**
 * A robot registered with the monitor (table monitoragent): the machine it runs on, the folder
 * it runs in, and whether its packet link is up (NettyStatusEnum).
 */
@Data
public class MonitorInfo {
    private String machineId;
    private String ip;
    private String monitorDir;
    private Integer monitorStatus;
}
