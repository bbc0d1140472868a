package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * A RabbitMQ node as one run of ScanRabbitMqView saw it (table mq_monitor); the properties are
 * those of RabbitMQNode.
 */
@Data
public class MqMonitor {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    private Boolean running;
    private Long memUsed;
    private Long memLimit;
    private Long diskFree;
    private Long diskFreeLimit;
    private Long fdUsed;
    private Long fdTotal;
    private Long procUsed;
    private Long procTotal;
    private Long uptime;
}
