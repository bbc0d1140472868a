/*
 * Cron-scheduled executable whose process step does nothing on each run.
 */
package weaver.monitor.rule;

import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

public class ServerRuleInit extends CronScheduledExecutableTemplate {

    @Override
    public void process() {

    }
}
