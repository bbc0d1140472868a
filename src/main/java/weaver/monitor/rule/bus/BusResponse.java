package weaver.monitor.rule.bus;

/**
 * The state of a server as a bus rule reports it.
 */
public class BusResponse {
}
