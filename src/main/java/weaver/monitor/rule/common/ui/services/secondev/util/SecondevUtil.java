package weaver.monitor.rule.common.ui.services.secondev.util;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.util.SpringContextUtil;

/**
 * The second-development file monitor's config (SecondevPathConst.configFile: fileMonitor, 1 while
 * the monitor takes in the changes that robots report; sharePath, the share folder that holds the
 * files, the same on every code-service node, with no separator at its end), its copy of the
 * files (SecondevPathConst.monitBackDir) and its records.
 */
public class SecondevUtil {

    public static File getConfigFile() {
        return new File(RuntimeUtil.getWebAppRootPath(), SecondevPathConst.configFile);
    }

    public static File getBackDir() {
        return new File(RuntimeUtil.getWebAppRootPath(), SecondevPathConst.monitBackDir);
    }

    private static synchronized Properties load() {
        Properties config = new Properties();
        File file = getConfigFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                config.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return config;
    }

    private static synchronized void store(Properties config) {
        File file = getConfigFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            config.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    /**
     * Whether the monitor takes in the file changes that robots report.
     */
    public static boolean checkSecondevOp() {
        return "1".equals(load().getProperty("fileMonitor"));
    }

    /**
     * The share folder on the server's node; empty when none is set, and then files are kept by
     * their whole path.
     */
    public static String getSharePath(String serverId) {
        return load().getProperty("sharePath", "");
    }

    public static Object secondedConfig() {
        return new TreeMap<>(load());
    }

    public static synchronized void setValueByKey(String key, String value) {
        Properties config = load();
        config.setProperty(key, value);
        store(config);
    }

    public static synchronized void deleteConfigByKey(String key) {
        Properties config = load();
        config.remove(key);
        store(config);
    }

    public static void deleteConfig() {
        FileUtil.del(getConfigFile());
    }

    /**
     * Deletes the monitor's copy of the files.
     */
    public static void backDirClean() {
        FileUtil.del(getBackDir());
    }

    /**
     * Forgets the md5 the monitor holds for the file, so that its next change is taken in.
     */
    public static void delMd5ByInstallPath(String filePath) {
        SpringContextUtil.getBean(JdbcTemplate.class).update("delete from secondev_file_info where file_path = ?", filePath);
    }

    /**
     * Records whether the servers of that name run the latest files ("y") or wait for a restart
     * to take them in ("n"), and the ip that it was recorded for.
     */
    public static void addServerInit(String serverName, String ip, String initFlag) {
        SpringContextUtil.getBean(JdbcTemplate.class).update("merge into secondev_server_init(server_name, ip, init_flag) key(server_name) values(?, ?, ?)",
                serverName, ip, initFlag);
    }
}
