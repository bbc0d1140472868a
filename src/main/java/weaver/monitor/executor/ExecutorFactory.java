package weaver.monitor.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named executors, created once and shared by every caller that asks for the same name. Their
 * threads are daemons named after the executor.
 */
public class ExecutorFactory {

    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();

    public static ExecutorService getSingleThreadExecutor(String name) {
        return getFixedThreadPool(name, 1);
    }

    public static ExecutorService getFixedThreadPool(String name, int threads) {
        return EXECUTORS.computeIfAbsent(name, key -> {
            AtomicInteger count = new AtomicInteger();
            return Executors.newFixedThreadPool(threads, runnable -> {
                Thread thread = new Thread(runnable, key + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        });
    }
}
