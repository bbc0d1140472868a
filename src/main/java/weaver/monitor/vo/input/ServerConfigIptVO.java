package weaver.monitor.vo.input;

import java.util.List;

import lombok.Data;

/**
 * A setting to write into the install.conf of several servers: configKey=configValue.
 */
@Data
public class ServerConfigIptVO {
    private List<String> serverIds;
    private String configKey;
    private String configValue;
}
