package weaver.monitor.robot.server;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.plugin.PluginInit;
import weaver.monitor.robot.server.job.JobCollectServer;
import weaver.monitor.robot.server.job.JobNginxLogArchiverByTime;

/**
 * Plugin entry point that puts the server jobs on the robot scheduler when the plugin starts.
 */
public class ServerInit implements PluginInit {

    private static Logger logger = LogManager.getLogger(ServerInit.class.getName());

    @Override
    public void init() throws Exception {
        GuiceSchedulerRobot guiceSchedulerRobot = (GuiceSchedulerRobot) GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
        guiceSchedulerRobot.addJob(new JobCollectServer());
        guiceSchedulerRobot.addJob(new JobNginxLogArchiverByTime());

        logger.info("ServerInit has started.");
    }

    @Override
    public void clear() throws Exception {

    }
}
