package weaver.monitor.rule.common.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CreateServerService {

    /**
     * When (millis) servers were last created on a machine, by the machine's ip.
     */
    public static Map<String, Long> createServerMark = new ConcurrentHashMap<>();
}
