package weaver.monitor.rule.api.Util;

/**
 * The services behind the operations that other systems call on the monitor
 * (acquireAllServiceAPI.json); MonitorMsgFroAPI holds one.
 */
public class MonitorMsgServices {
}
