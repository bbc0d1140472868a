package weaver.monitor.robot.core.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * The robot's object graph.
 */
public class GuiceFactory {

    private static final GuiceFactory INSTANCE = new GuiceFactory();

    private final Injector injector = Guice.createInjector();

    public static GuiceFactory getInstance() {
        return INSTANCE;
    }

    public Object get(Class<?> type) {
        return injector.getInstance(type);
    }
}
