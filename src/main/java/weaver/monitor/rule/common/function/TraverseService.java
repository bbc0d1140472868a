package weaver.monitor.rule.common.function;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;

/**
 * Runs a step for every item of a list on a pool of its own and waits for all of them.
 */
public class TraverseService {

    private static final Logger logger = Logger.getLogger(TraverseService.class);

    /**
     * Runs the step for each item on the named pool of that many threads, and waits until every
     * step has ended or the timeout (in seconds) has passed.
     */
    public <T> void traverseAsynSyncEnd(String name, int threads, int timeoutSeconds, List<T> items, Consumer<Object> step) {
        ExecutorService executor = ExecutorFactory.getFixedThreadPool(name, threads);
        CountDownLatch latch = new CountDownLatch(items.size());
        for (T item : items) {
            executor.execute(() -> {
                try {
                    step.accept(item);
                } catch (Throwable e) {
                    logger.error("{}: step failed", name, e);
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                logger.info("{}: {} steps still running after {}s", name, latch.getCount(), timeoutSeconds);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
