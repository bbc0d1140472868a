package weaver.monitor.robot;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import weaver.monitor.robot.core.http.RobotHttpServer;
import weaver.monitor.robot.core.netty.RobotClient;
import weaver.monitor.robot.core.plugin.PluginManager;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.UtilShell;

/**
 * The robot: starts its HTTP port, its plugins and their jobs, and its link to the monitor. The
 * port comes first, so that a robot whose port is taken stops before it runs any job.
 */
public class RobotMain {

    public static void main(String[] args) throws Exception {
        MonitroConfig config = MonitroConfig.init();
        new File(config.resinHome, "app/conf").mkdirs();
        UtilShell.setDockerCommand(config.dockerCommand);
        HttpServer http = RobotHttpServer.start(config.ip, config.httpPort);
        PluginManager.getInstance().start();
        new RobotClient(config, http.getAddress().getPort()).connect();
    }
}
