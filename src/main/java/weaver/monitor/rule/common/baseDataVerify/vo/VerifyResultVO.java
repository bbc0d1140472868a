package weaver.monitor.rule.common.baseDataVerify.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One check of the base data: whether it passed, what it checks, and what it found wrong.
 */
@Data
@AllArgsConstructor
public class VerifyResultVO {
    private boolean verifyPassed;
    private String verifyMessage;
    private Object data;
}
