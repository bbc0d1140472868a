package weaver.monitor.rule.bus;

import java.util.Map;

/**
 * A bus rule: the operations the pages run on servers.
 */
public interface BusExecutable {

    Object custom(Map<String, Object> requestParam) throws Exception;

    Object stopResin(Map<String, Object> requestParam) throws Exception;

    Object startResin(Map<String, Object> requestParam) throws Exception;

    Object restartResin(Map<String, Object> requestParam) throws Exception;
}
