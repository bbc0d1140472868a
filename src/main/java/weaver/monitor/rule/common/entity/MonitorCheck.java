package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * A check of the monitor's own nodes under way (table monitor_check); while one is, lost robots
 * are not restarted.
 */
@Data
public class MonitorCheck {
    private String id;
}
