package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * This machine's system information (memory in bytes, boot time in epoch seconds).
 */
@Data
public class SystemInfo {
    private String hostName;
    private String osName;
    private String osVersion;
    private String osArch;
    private Integer cpuCount;
    private Long memTotal;
    private Long swapTotal;
    private Long bootTime;
}
