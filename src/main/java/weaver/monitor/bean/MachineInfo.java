package weaver.monitor.bean;

import lombok.Data;

/**
 * A machine the monitor watches (table machine_info).
 */
@Data
public class MachineInfo {
    private String id;
    private String ip;
    private String machineName;
    private Integer enable;
    private String jdkHome;
}
