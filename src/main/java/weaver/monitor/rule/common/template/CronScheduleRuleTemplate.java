package weaver.monitor.rule.common.template;

import weaver.monitor.log.Logger;

/**
 * A rule that the rule scheduler runs on the cron given for it in the rules list.
 */
public abstract class CronScheduleRuleTemplate {

    protected Logger logger = Logger.getLogger(getClass());

    /**
     * One scheduled run.
     */
    public abstract void process();
}
