/*
 * Gives the packet handlers that extend it one shared static BaseDbService instance.
 */
package weaver.monitor.rule.netty.handler;

import weaver.monitor.rule.common.db.BaseDbService;

public class BaseE10ServiceJvmHandler {
	
	public static final BaseDbService baseDbService = BaseDbService.getInstance();
}
