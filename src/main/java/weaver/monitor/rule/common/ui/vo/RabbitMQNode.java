package weaver.monitor.rule.common.ui.vo;

import lombok.Data;

/**
 * A RabbitMQ node, as its management API's /api/nodes tells it.
 */
@Data
public class RabbitMQNode {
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
