package weaver.monitor.rule.common.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The events of the monitor that are open, by name.
 */
public class MonitorCheckService {

    private static final Set<String> OPEN_EVENTS = ConcurrentHashMap.newKeySet();

    public static void openMutEvent(String name) {
        OPEN_EVENTS.add(name);
    }

    public static void closeMutEvent(String name) {
        OPEN_EVENTS.remove(name);
    }
}
