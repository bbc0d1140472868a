package weaver.monitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class PropUtil {

    /**
     * The value of the key in the properties file, or null when the file or the key is missing.
     */
    public static String getProperties(String path, String key) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties.getProperty(key);
    }

    /**
     * The properties of the file (read as UTF-8), none when the file is missing.
     */
    public static Properties getProperties(File file) {
        Properties properties = new Properties();
        if (!file.isFile()) {
            return properties;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /**
     * Sets the key in the properties file, made when missing.
     */
    public static void writeProperties(String path, String key, String value) {
        File file = new File(path);
        Properties properties = getProperties(file);
        properties.setProperty(key, value);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets the keys of the map (their values as text) in the properties file, keeping its other
     * keys; whether it was written. Each is written as a plain key=value line (only backslashes and
     * line breaks escaped), so a text replace of a value that follows still finds it.
     */
    public static boolean putSafeObjectProperties(String path, Map<?, ?> values) {
        File file = new File(path);
        Properties properties = getProperties(file);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            properties.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String key : properties.stringPropertyNames()) {
                out.write(key + "=" + properties.getProperty(key).replace("\\", "\\\\").replace("\n", "\\n") + "\n");
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized boolean putSafeProperties(String path, String key, String value) {
        return putSafeObjectProperties(path, Collections.singletonMap(key, value));
    }
}
