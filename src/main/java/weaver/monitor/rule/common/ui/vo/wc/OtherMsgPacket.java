package weaver.monitor.rule.common.ui.vo.wc;

import lombok.Data;

/**
 * A warning another system pushes to the warn center: its title, text and level (1 high, 2
 * middle, 3 low), the ip it is about, and the server there whose threads are to be dumped when
 * outputThreadLog is set.
 */
@Data
public class OtherMsgPacket {
    private String warnTitle;
    private String ip;
    private String warnInfo;
    private Integer warnLevel;
    private Boolean outputThreadLog = false;
    private String serverName;
}
