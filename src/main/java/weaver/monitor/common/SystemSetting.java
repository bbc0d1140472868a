package weaver.monitor.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The monitor's settings file, conf/monitor.properties in its home. A system property of the
 * same name wins over the file.
 */
public class SystemSetting {

    private static final Properties PROPERTIES = load();

    public static File getSettingsFile() {
        return new File(RuntimeUtil.getMonitorPath(), "conf" + File.separator + "monitor.properties");
    }

    private static Properties load() {
        Properties properties = new Properties();
        File file = getSettingsFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        properties.putAll(System.getProperties());
        return properties;
    }

    /**
     * The value read when the monitor started.
     */
    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    /**
     * The value read when the monitor started, or the default when there is none.
     */
    public static String getProperty(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }

    /**
     * The value the settings file holds now.
     */
    public static String getRealProperty(String key, String defaultValue) {
        return load().getProperty(key, defaultValue);
    }

    /**
     * Writes the value into the settings file, and makes it the value from now on.
     */
    public static synchronized void setProperty(String key, String value) {
        File file = getSettingsFile();
        Properties properties = new Properties();
        try {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
            }
            properties.setProperty(key, value);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
        PROPERTIES.setProperty(key, value);
    }
}
