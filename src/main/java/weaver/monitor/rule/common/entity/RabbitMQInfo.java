package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A RabbitMQ queue and its message counts (table monitor_mq).
 */
@Data
@TableName("monitor_mq")
public class RabbitMQInfo {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String vhost;
    private String name;
    private String state;
    private Integer consumers;
    private Integer readyCount;
    private Integer unackedCount;
    private Integer totalCount;
}
