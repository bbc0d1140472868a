package weaver.monitor.rule.common.entity.system;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A machine's system information as its robot reports it (memory in bytes, boot time in epoch
 * seconds); the id is the machine id.
 */
@Data
@TableName("system_info")
public class SystemInfo {
    @TableId(type = IdType.INPUT)
    private String id;
    private String hostName;
    private String osName;
    private String osVersion;
    private String osArch;
    private Integer cpuCount;
    private Long memTotal;
    private Long swapTotal;
    private Long bootTime;
}
