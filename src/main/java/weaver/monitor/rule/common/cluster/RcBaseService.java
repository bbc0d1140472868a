package weaver.monitor.rule.common.cluster;

/**
 * The base of the resource centre's services and of the packet handlers that work for it.
 */
public class RcBaseService {
}
