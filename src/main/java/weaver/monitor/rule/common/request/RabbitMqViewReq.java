package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which RabbitMQ queues to list: those whose name holds searchValue, sorted by the RabbitMQInfo
 * property sortName, highest first when sortReverse.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RabbitMqViewReq {
    private String searchValue;
    private String sortName;
    private boolean sortReverse;
}
