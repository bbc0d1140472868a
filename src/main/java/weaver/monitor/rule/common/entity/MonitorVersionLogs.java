package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

/**
 * A version of one of the monitor's parts (monitor_type, e.g. MASTER_ROBOT) and when it was put
 * in (table monitor_version_logs).
 */
@Data
public class MonitorVersionLogs {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String monitorType;
    private String version;
    private Date updateTime;
}
