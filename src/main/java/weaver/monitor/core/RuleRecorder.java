package weaver.monitor.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rules the scheduler has loaded, by name.
 */
public class RuleRecorder {

    private static final RuleRecorder INSTANCE = new RuleRecorder();

    private final Map<String, Rule> rules = new ConcurrentHashMap<>();

    /**
     * A loaded rule and the class loader its classes come from.
     */
    public static class Rule {
        private final String name;
        private final ClassLoader ruleClassloader;

        public Rule(String name, ClassLoader ruleClassloader) {
            this.name = name;
            this.ruleClassloader = ruleClassloader;
        }

        public String getName() {
            return name;
        }

        public ClassLoader getRuleClassloader() {
            return ruleClassloader;
        }
    }

    public static RuleRecorder getInstance() {
        return INSTANCE;
    }

    public void record(Rule rule) {
        rules.put(rule.getName(), rule);
    }

    public Rule getLatestRule(String name) {
        return rules.get(name);
    }
}
