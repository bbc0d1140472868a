package weaver.monitor.robot.core.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The robot's plugins, listed in robot-plugins.properties: plugin id = init class, controller class.
 */
public class PluginManager {

    public static final String PLUGIN_LIST = "robot-plugins.properties";

    private static final Logger logger = LogManager.getLogger(PluginManager.class);

    private static final PluginManager INSTANCE = new PluginManager();

    private final Map<String, PluginController> controllers = new ConcurrentHashMap<>();

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts every plugin of the list; a plugin that fails to start is logged and the others go on.
     */
    public void start() throws IOException {
        Properties list = new Properties();
        try (InputStream in = PluginManager.class.getClassLoader().getResourceAsStream(PLUGIN_LIST)) {
            list.load(in);
        }
        for (String pluginId : list.stringPropertyNames()) {
            String[] classes = list.getProperty(pluginId).split(",");
            try {
                ((PluginInit) newInstance(classes[0])).init();
                controllers.put(pluginId, (PluginController) newInstance(classes[1]));
                logger.info("plugin {} started", pluginId);
            } catch (Exception e) {
                logger.error("plugin {} can't start", pluginId, e);
            }
        }
    }

    /**
     * The controller of the plugin, or null when there is no such plugin.
     */
    public PluginController getController(String pluginId) {
        return controllers.get(pluginId);
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }
}
