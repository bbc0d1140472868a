package weaver.monitor.executor;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The executors that the rules ask the application context for by name.
 */
@Configuration
public class ExecutorConfig {

    @Bean
    public Executor waringExecutor() {
        return ExecutorFactory.getFixedThreadPool("waringExecutor", 1);
    }

    @Bean
    public Executor checkServiceExecutor() {
        return ExecutorFactory.getFixedThreadPool("checkServiceExecutor", 10);
    }

    @Bean
    public Executor getServerLogListExecutor() {
        return ExecutorFactory.getFixedThreadPool("getServerLogListExecutor", 10);
    }

    @Bean
    public Executor serverExecutor() {
        return ExecutorFactory.getFixedThreadPool("serverExecutor", 10);
    }
}
