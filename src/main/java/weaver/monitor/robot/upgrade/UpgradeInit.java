package weaver.monitor.robot.upgrade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginInit;

/**
 * Plugin entry point of the upgrade plugin, which has no scheduled job: it only answers the
 * monitor's calls.
 */
public class UpgradeInit implements PluginInit {

    private static Logger logger = LogManager.getLogger(UpgradeInit.class.getName());

    @Override
    public void init() throws Exception {
        logger.info("UpgradeInit has started.");
    }

    @Override
    public void clear() throws Exception {

    }
}
