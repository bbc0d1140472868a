/*
 * Plugin start-up hook for the backup feature. init fetches the scheduler wrapper from the Guice
 * factory, registers a new JobBackup with it and logs the start. clear does nothing.
 */
package weaver.monitor.robot.backup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.backup.job.JobBackup;
import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.plugin.PluginInit;

public class BackupInit implements PluginInit {

    private static Logger logger = LogManager.getLogger(BackupInit.class.getName());

    @Override
    public void init() throws Exception {
        GuiceSchedulerRobot guiceSchedulerRobot = (GuiceSchedulerRobot) GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
        guiceSchedulerRobot.addJob(new JobBackup());

        logger.info("BackupInit has started.");
    }

    @Override
    public void clear() throws Exception {

    }
}
