package weaver.monitor.rule.template;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

/**
 * A scheduled task, run by the rule scheduler like every other rule.
 */
public abstract class CronScheduledExecutableTemplate extends CronScheduleRuleTemplate {
}
