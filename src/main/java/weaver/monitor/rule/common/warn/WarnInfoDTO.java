package weaver.monitor.rule.common.warn;

import lombok.Data;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;

/**
 * A warning to send: its option, its text and level, the machine's ip, and the server when it is
 * about one.
 */
@Data
public class WarnInfoDTO {
    private WarnOption warnOption;
    private String warnContent;
    private WarnLevel warnLevel;
    private String ip;
    private ServerInfo serverInfo;
}
