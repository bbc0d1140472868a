package weaver.monitor.rule.common.request;

import java.util.List;

import lombok.Data;

/**
 * Robots to act on, and the page that follows the work.
 */
@Data
public class BatchAgentReq {
    private List<BatchAgentDTO> server;
    private String targetPage;
}
