package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * The message counts of a RabbitMQ as one run of ScanRabbitMqView saw them (table
 * mq_monitor_message).
 */
@Data
public class MqMonitorMessage {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Integer total;
    private Integer ready;
    private Integer unacknowledged;
    private Integer queuesTotal;
}
