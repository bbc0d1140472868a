package weaver.monitor.rule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

/**
 * Runs the rules of the rules list (rules.properties: rule class = cron with seconds), each on
 * its own cron. A rule is loaded, and so its class initialised, when the scheduler starts.
 */
@Component
public class RuleScheduler {

    public static final String RULES_LIST = "rules.properties";

    /**
     * The rule that rules load the monitor's other classes from by name: its class loader is the
     * application's.
     */
    public static final String RULE_UI = "rule-ui";

    private static final Logger logger = Logger.getLogger(RuleScheduler.class);

    private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

    private final Map<String, CronScheduleRuleTemplate> rules = new ConcurrentHashMap<>();

    public void start() throws IOException {
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("rule-");
        scheduler.initialize();
        Properties list = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(RULES_LIST)) {
            list.load(in);
        }
        RuleRecorder.getInstance().record(new RuleRecorder.Rule(RULE_UI, getClass().getClassLoader()));
        for (String className : list.stringPropertyNames()) {
            String cron = list.getProperty(className);
            try {
                Class<?> ruleClass = Class.forName(className);
                CronScheduleRuleTemplate rule = (CronScheduleRuleTemplate) ruleClass.getDeclaredConstructor().newInstance();
                rules.put(className, rule);
                RuleRecorder.getInstance().record(new RuleRecorder.Rule(className, ruleClass.getClassLoader()));
                scheduler.schedule(() -> run(className, rule), new CronTrigger(cron));
                logger.info("rule {} scheduled at {}", className, cron);
            } catch (Exception | LinkageError e) {
                logger.error("rule {} can't be scheduled", className, e);
            }
        }
    }

    /**
     * The loaded rule of that class, or null.
     */
    public CronScheduleRuleTemplate getRule(String className) {
        return rules.get(className);
    }

    private void run(String className, CronScheduleRuleTemplate rule) {
        try {
            rule.process();
        } catch (Throwable e) {
            logger.error("rule {} failed", className, e);
        }
    }

    @PreDestroy
    public void stop() {
        scheduler.shutdown();
    }
}
