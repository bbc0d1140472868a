package weaver.monitor.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Holds the application context for the classes that are not Spring beans (rules, packet
 * handlers, controls). It is set before any of them is loaded. In a JVM with no application
 * context (the robot) there are no beans: getBean answers null.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context == null ? null : context.getBean(clazz);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return context == null ? null : context.getBean(name, clazz);
    }
}
