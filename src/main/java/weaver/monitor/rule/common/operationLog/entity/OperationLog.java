package weaver.monitor.rule.common.operationLog.entity;

import java.util.Date;

import lombok.Data;

/**
 * An operation a user did on the web pages (e.g. stopserver.json), with what it was about.
 */
@Data
public class OperationLog {
    private String operationName;
    private String introduce;
    private Date operationTime;
}
