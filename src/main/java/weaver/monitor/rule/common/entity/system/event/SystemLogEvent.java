package weaver.monitor.rule.common.entity.system.event;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A system event a robot saw on its machine (e.g. a line of the system log).
 */
@Data
@TableName("system_log_event")
public class SystemLogEvent {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String machineId;
    private String eventType;
    private String eventContent;
    private Long eventTime;
}
