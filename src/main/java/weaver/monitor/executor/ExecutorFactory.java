package weaver.monitor.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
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
        return EXECUTORS.computeIfAbsent(name, key -> Executors.newFixedThreadPool(threads, threadFactory(key)));
    }

    /**
     * A pool that drops a task when its threads are busy and a hundred tasks already wait.
     */
    public static ExecutorService getFixedDiscardPolicyThreadPool(String name, int threads) {
        return EXECUTORS.computeIfAbsent(name, key -> new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(100), threadFactory(key), new ThreadPoolExecutor.DiscardPolicy()));
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
