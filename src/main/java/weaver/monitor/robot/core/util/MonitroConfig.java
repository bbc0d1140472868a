package weaver.monitor.robot.core.util;

import java.io.File;
import java.util.Properties;

/**
 * The robot's home (setting robot.home, by default the working directory) and its settings,
 * app/conf/robot.properties there. A system property of the same name wins over the file.
 */
public class MonitroConfig {

    private static volatile MonitroConfig instance;

    public final String resinHome;
    public final String monitorHost;
    public final int monitorPort;
    public final String ip;
    public final int httpPort;
    public final String dockerCommand;

    private MonitroConfig() {
        resinHome = new File(System.getProperty("robot.home", System.getProperty("user.dir"))).getAbsolutePath();
        File file = new File(resinHome, "app/conf/robot.properties");
        Properties settings = file.isFile() ? PropUtil.getProperties(file) : new Properties();
        settings.putAll(System.getProperties());
        monitorHost = settings.getProperty("monitor.host", "127.0.0.1");
        monitorPort = Integer.parseInt(settings.getProperty("monitor.port", "9090"));
        ip = settings.getProperty("robot.ip", "127.0.0.1");
        httpPort = Integer.parseInt(settings.getProperty("robot.http.port", "9191"));
        dockerCommand = settings.getProperty("docker.command");
    }

    public static MonitroConfig init() {
        if (instance == null) {
            synchronized (MonitroConfig.class) {
                if (instance == null) {
                    instance = new MonitroConfig();
                }
            }
        }
        return instance;
    }
}
