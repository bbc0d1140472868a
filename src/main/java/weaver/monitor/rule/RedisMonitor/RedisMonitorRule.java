/*
 * Defines a deprecated subclass of the cron schedule rule template whose process override does no
 * work.
 */
package weaver.monitor.rule.RedisMonitor;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

@Deprecated
public class RedisMonitorRule extends CronScheduleRuleTemplate {
    @Override
    public void process() {
      
    }

    
    static boolean hasClearRedisLog = false;
    private void delLog() {
    
    }
  
}
