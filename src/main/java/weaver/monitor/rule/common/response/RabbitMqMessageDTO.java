/*
 * Serializable Lombok data holder, with builder, getters, setters and both constructors, for
 * RabbitMQ monitoring: a list of RabbitMQNode entries plus integer fields total, ready,
 * unacknowledged and queuesTotal.
 */
package weaver.monitor.rule.common.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.ui.vo.RabbitMQNode;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RabbitMqMessageDTO implements Serializable {

    private List<RabbitMQNode> mqMonitors;

    private Integer total;

    private Integer ready;

    private Integer unacknowledged;

    private Integer queuesTotal;

}
