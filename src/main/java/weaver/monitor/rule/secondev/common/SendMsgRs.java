package weaver.monitor.rule.secondev.common;

import lombok.Data;

/**
 * What a second-development way answers to a message it sent.
 */
@Data
public class SendMsgRs {
    private String msg;
}
