package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The versions of a server: the services it includes.
 */
@Data
public class UpServerVer {

    private String serverId;

    private String serverName;

    private List<String> serviceInclude = new ArrayList<>();
}
