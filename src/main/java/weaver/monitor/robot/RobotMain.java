package weaver.monitor.robot;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import weaver.monitor.robot.core.http.RobotHttpServer;
import weaver.monitor.robot.core.netty.RobotClient;
import weaver.monitor.robot.core.plugin.PluginManager;
import weaver.monitor.robot.core.util.MonitroConfig;

/**
 * The robot: starts its plugins and their jobs, its HTTP port, and its link to the monitor.
 */
public class RobotMain {

    public static void main(String[] args) throws Exception {
        MonitroConfig config = MonitroConfig.init();
        new File(config.resinHome, "app/conf").mkdirs();
        PluginManager.getInstance().start();
        HttpServer http = RobotHttpServer.start(config.ip, config.httpPort);
        new RobotClient(config, http.getAddress().getPort()).connect();
    }
}
