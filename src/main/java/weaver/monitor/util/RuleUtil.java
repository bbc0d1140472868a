package weaver.monitor.util;

import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.rule.bus.ServerBusRule;

public class RuleUtil {

    private static final BusExecutable SERVER_BUS_RULE = new ServerBusRule();

    /**
     * The bus rule that runs the operations on servers; there is one, ServerBusRule.
     */
    public static BusExecutable getHighPriorityBusRule() {
        return SERVER_BUS_RULE;
    }
}
