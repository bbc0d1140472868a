package weaver.monitor.robot.core.plugin;

/**
 * A robot plugin's start and stop.
 */
public interface PluginInit {

    void init() throws Exception;

    void clear() throws Exception;
}
