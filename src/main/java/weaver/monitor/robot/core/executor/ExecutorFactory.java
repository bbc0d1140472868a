package weaver.monitor.robot.core.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The robot's named executors, created once for each name; their threads are daemons.
 */
public class ExecutorFactory {

    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();

    public static ExecutorService getSingleThreadExecutor(String name) {
        return EXECUTORS.computeIfAbsent(name, key -> Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, key);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
