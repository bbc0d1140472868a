package weaver.monitor.robot.core.plugin;

import java.util.Map;

/**
 * Answers the monitor's calls to a robot plugin. The object is the call: a map with the action
 * and its params.
 */
public interface PluginController {

    Map<String, Object> execute(Object object);
}
