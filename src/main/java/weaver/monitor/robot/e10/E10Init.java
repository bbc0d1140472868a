package weaver.monitor.robot.e10;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginInit;

/**
 * Plugin entry point of the E10 plugin, which has no jobs: it only answers the monitor's calls.
 */
public class E10Init implements PluginInit {

    private static Logger logger = LogManager.getLogger(E10Init.class.getName());

    @Override
    public void init() throws Exception {
        logger.info("E10Init has started.");
    }

    @Override
    public void clear() throws Exception {

    }
}
