package weaver.monitor.rule.common.request;

/**
 * A request for the monitor's config options: it asks for all of them.
 */
public class MonitorConfigOptionsDTO {
}
