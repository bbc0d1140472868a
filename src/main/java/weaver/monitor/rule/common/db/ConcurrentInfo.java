package weaver.monitor.rule.common.db;

import java.util.Date;

import lombok.Data;

/**
 * A thread-count sample of one server.
 */
@Data
public class ConcurrentInfo {
    private Date infoTime;
    private Integer userThreadCount;
    private Integer weaverThreadCount;
    private Integer idleThreadCount;
    private Integer deadlockCount;
    private Integer threadCount;
}
