package weaver.monitor.robot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.robot.backup.job.JobBackup;
import weaver.monitor.robot.server.util.NginxLogArchiver;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * The robot, started by its main beside the monitor: it registers, its jobs collect and back up,
 * and the monitor's calls reach its plugins.
 */
class RobotTest extends MonitorTestBase {

    @BeforeEach
    void robot() throws Exception {
        startRobot();
    }

    @Test
    void robotRegistersAndSendsThisMachinesSystemInfo() throws Exception {
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        String machineId = jdbcTemplate.queryForObject("select machine_id from monitoragent where ip = '127.0.0.1'", String.class);
        // JobCollectServer runs every ten seconds, the first time once the scheduler has seen it
        long end = System.currentTimeMillis() + 45000;
        while (count("select count(*) from system_info where id = ?", machineId) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(Runtime.getRuntime().availableProcessors(), count("select cpu_count from system_info where id = ?", machineId));
        await(() -> count("select count(*) from MEM_INFO where IP = '127.0.0.1'") > 0);
    }

    @Test
    void monitorCallsReachThePluginControllers() throws Exception {
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        JSONObject answer = JSON.parseObject(HttpClient.doPostSecurity("fileList", "e-monitor-robot-server", "127.0.0.1",
                Collections.singletonMap("path", robotHome.getPath()), 5000, 5000));
        assertEquals(1, answer.getIntValue("status"));
        assertTrue(answer.getJSONArray("data").contains("app"));
        assertEquals("null", HttpClient.doPostSecurity("backup", "e-monitor-robot-backup", "127.0.0.1", Collections.emptyMap(), 5000, 5000));
        assertThrows(IllegalStateException.class, () -> HttpClient.doPostSecurity("x", "no-such-plugin", "127.0.0.1", Collections.emptyMap(), 5000, 5000));
    }

    private JSONObject call(String action, String pluginId, String... params) throws Exception {
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return JSON.parseObject(HttpClient.doPostSecurity(action, pluginId, "127.0.0.1", map, 60000, 5000));
    }

    @Test
    void serviceCompressionZipsAServiceFolderWithoutItsLogs() throws Exception {
        File serverDir = Files.createTempDirectory("weaver-app").toFile();
        new File(serverDir, "logs").mkdirs();
        Files.write(new File(serverDir, "logs/app.log").toPath(), "log".getBytes());
        Files.write(new File(serverDir, "app.properties").toPath(), "port=8080".getBytes());
        String realBakPath = Files.createTempDirectory("temp").toFile() + "/weaver-app";
        JSONObject answer = call("serviceCompression", "e-monitor-robot-server", "serverDir", serverDir.getPath(),
                "serverName", "weaver-app_1.zip", "realBakPath", realBakPath);
        assertEquals(realBakPath + "/weaver-app_1.zip", answer.getString("data"));
        try (ZipFile zip = new ZipFile(answer.getString("data"))) {
            assertEquals(List.of("app.properties"), zip.stream().map(e -> e.getName()).collect(Collectors.toList()));
        }
    }

    @Test
    void serviceCompressionReportsAMissingServiceFolder() throws Exception {
        JSONObject answer = call("serviceCompression", "e-monitor-robot-server", "serverDir", robotHome + "/no-such-service",
                "serverName", "x_1.zip", "realBakPath", robotHome + "/x");
        assertEquals("fileNotExists", answer.getString("data"));
        assertFalse(new File(robotHome, "x").exists());
    }

    @Test
    void cleanTempFilesDeletesTheTempFolder() throws Exception {
        File temp = Files.createTempDirectory("ecology_backup_temp_").toFile();
        new File(temp, "weaver-app").mkdirs();
        call("cleanTempFiles", "e-monitor-robot-server", "tempFolderPath", temp.getPath());
        assertFalse(temp.exists());
    }

    @Test
    void createDirMakesAFolderAndFreeSpaceIsItsDisks() throws Exception {
        File dir = new File(Files.createTempDirectory("bak").toFile(), "a/b");
        assertTrue(call("createDir", "e-monitor-robot-server", "path", dir.getPath()).getBooleanValue("data"));
        assertTrue(dir.isDirectory());
        long free = call("freeSpace", "e-monitor-robot-server", "path", dir.getPath()).getLongValue("data");
        assertTrue(free > 0 && free <= dir.getTotalSpace());
    }

    @Test
    void moveFilesToFinalLocationMovesEachServicesArchives() throws Exception {
        File temp = Files.createTempDirectory("ecology_backup_temp_").toFile();
        new File(temp, "weaver-app").mkdirs();
        Files.write(new File(temp, "weaver-app/weaver-app_1.zip").toPath(), "zip".getBytes());
        File bak = Files.createTempDirectory("bak").toFile();
        assertEquals(1, call("moveFilesToFinalLocation", "e-monitor-robot-upgrade", "tempFolderPath", temp.getPath(),
                "finalPath", bak.getPath()).getIntValue("status"));
        assertEquals("zip", new String(Files.readAllBytes(new File(bak, "weaver-app/weaver-app_1.zip").toPath())));
        assertFalse(temp.exists());
    }

    @Test
    void cleanupBackupSpaceDeletesTheOldestBatchesUntilTheNextBackupFits() throws Exception {
        File bak = Files.createTempDirectory("bak").toFile();
        for (String service : new String[]{"weaver-app", "config"}) {
            new File(bak, service).mkdirs();
            Files.write(new File(bak, service + "/" + service + "_202001010000.zip").toPath(), new byte[1024]);
            Files.write(new File(bak, service + "/" + service + "_202101010000.zip").toPath(), new byte[1024]);
        }
        call("cleanupBackupSpace", "e-monitor-robot-upgrade", "bakupPath", bak.getPath(), "maxOccupiedSpaceKb", "3",
                "totalNeedBackupSpace", "1");
        assertArrayEquals(new String[]{"weaver-app_202101010000.zip"}, new File(bak, "weaver-app").list());
        assertArrayEquals(new String[]{"config_202101010000.zip"}, new File(bak, "config").list());
    }

    @Test
    void diskInfoAnswersTheFreeAndTotalGigabytesOfTheRobotsDisk() throws Exception {
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        JSONObject answer = JSON.parseObject(HttpClient.doPostSecurity("DISKINFO", "e-monitor-robot-e10", "127.0.0.1", Collections.emptyMap()));
        assertEquals(1, answer.getIntValue("status"));
        assertEquals(robotHome.getTotalSpace() / 1024 / 1024 / 1024, answer.getJSONObject("data").getDoubleValue("total"));
        assertTrue(answer.getJSONObject("data").getDoubleValue("free") <= answer.getJSONObject("data").getDoubleValue("total"));
    }

    @Test
    void checkDbConnectionReachesAPostgresqlDatabase() throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:5432/postgres";
        assertTrue(call("checkDbConnection", "e-monitor-robot-e10", "url", url, "username", DB_USER, "password", DB_PASSWORD)
                .getJSONObject("data").getBooleanValue("success"));
        JSONObject refused = call("checkDbConnection", "e-monitor-robot-e10", "url", url, "username", DB_USER, "password", "wrong")
                .getJSONObject("data");
        assertFalse(refused.getBooleanValue("success"));
        assertTrue(refused.getString("msg").contains("password authentication failed"), refused.toJSONString());
    }

    private Properties backupSettings(String time) throws Exception {
        return backupSettings(time, "../robot-backup");
    }

    private Properties backupSettings(String time, String path) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("backup.enable", "1");
        settings.setProperty("backup.time", time);
        settings.setProperty("backup.path", path);
        settings.setProperty("backup.filter.list", "logs,app/log,ecology");
        settings.setProperty("backup.attach.list", "{E10WES}");
        settings.setProperty("backup.last.time", "");
        File file = new File(robotHome, "app/conf/emonitor-backup.properties");
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            settings.store(out, null);
        }
        return settings;
    }

    /**
     * Runs the backup job with backup.path path and backup.time now, once more if the minute turned
     * meanwhile; answers the archives in backupDir.
     */
    private File[] backUpNow(String path, File backupDir) throws Exception {
        File[] zips = null;
        for (int attempt = 0; attempt < 2 && (zips == null || zips.length == 0); attempt++) {
            backupSettings(new SimpleDateFormat("HH:mm").format(new Date()), path);
            new JobBackup().execute(null);
            zips = backupDir.listFiles((dir, name) -> name.startsWith("E_MONITOR_ROBOT_BAK_") && name.endsWith(".zip"));
        }
        return zips;
    }

    @Test
    void jobBackupZipsTheHomeWithoutFilteredAndWithAttachedFolders() throws Exception {
        File backupDir = new File(robotHome.getParentFile(), "robot-backup");
        new File(robotHome, "logs").mkdirs();
        Files.write(new File(robotHome, "logs/robot.log").toPath(), "log".getBytes());
        new File(robotHome, "package").mkdirs();
        Files.write(new File(robotHome, "package/plugin.txt").toPath(), "plugin".getBytes());
        File wes = new File(robotHome.getParentFile(), "Ecology10.wes");
        wes.mkdirs();
        Files.write(new File(wes, "install.txt").toPath(), "wes".getBytes());

        backupSettings("two o'clock");
        assertThrows(RuntimeException.class, () -> new JobBackup().execute(null));
        assertFalse(backupDir.exists() && backupDir.list().length > 0);

        File[] zips = backUpNow("../robot-backup", backupDir);
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            List<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toList());
            String home = robotHome.getAbsolutePath().substring(1);
            assertTrue(names.contains(home + "/package/plugin.txt"), names.toString());
            assertTrue(names.contains(home + "/app/conf/emonitor-backup.properties"), names.toString());
            assertTrue(names.contains("Ecology10.wes/install.txt"), names.toString());
            assertFalse(names.contains(home + "/logs/robot.log"), names.toString());
        }
        Properties after = new Properties();
        try (InputStream in = new FileInputStream(new File(robotHome, "app/conf/emonitor-backup.properties"))) {
            after.load(in);
        }
        assertEquals(zips[0].getName(), "E_MONITOR_ROBOT_BAK_" + after.getProperty("backup.last.time") + ".zip");
    }

    // fault: an absolute backup path is taken as it is, not below the robot's home
    @Test
    void jobBackupWritesIntoAnAbsoluteBackupPath() throws Exception {
        File backupDir = new File(robotHome.getParentFile(), "absolute-backup");
        File[] zips = backUpNow(backupDir.getAbsolutePath(), backupDir);
        assertNotNull(zips);
        assertEquals(1, zips.length);
    }

    // fault: the robot's port answers only the monitor, which sends the token that the robot registered
    @Test
    void theRobotsPortRefusesACallWithoutItsToken() throws Exception {
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        File file = new File(robotHome, "token-check.txt");
        Files.write(file.toPath(), "only for the monitor".getBytes(StandardCharsets.UTF_8));
        String url = "http://127.0.0.1:" + count("select port from monitoragent where ip = '127.0.0.1'")
                + HttpClient.ROBOT_DOWNLOAD_PATH + "?path=" + java.net.URLEncoder.encode(file.getPath(), "UTF-8");
        assertEquals(403, ((java.net.HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        File copy = new File(robotHome.getParentFile(), "token-check.copy");
        assertTrue(HttpClient.postDownLoadSecurity("127.0.0.1", file.getPath(), copy.getPath(), 5000, 5000));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
    }

    /**
     * Starts an nginx registered with the robot, in the folder nginx beside its home, whose pid file is
     * pid; answers its port.
     */
    private int startNginx(String pid) throws Exception {
        File nginxDir = new File(robotHome.getParentFile(), "nginx");
        new File(nginxDir, "logs").mkdirs();
        new File(nginxDir, "conf").mkdirs();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String conf = "user root; daemon on; pid " + pid + "; error_log logs/error.log;\n"
                + "events { worker_connections 16; }\n"
                + "http { access_log logs/access.log; client_body_temp_path logs; proxy_temp_path logs; fastcgi_temp_path logs;"
                + " uwsgi_temp_path logs; scgi_temp_path logs;\n"
                + "  server { listen 127.0.0.1:" + port + "; location / { return 200 'ok'; } } }\n";
        Files.write(new File(nginxDir, "conf/nginx.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(robotHome, "app/conf/servers.json").toPath(),
                ("[{\"id\":\"nginx-1\",\"serverName\":\"nginx\",\"servertype\":\"around_server\",\"serverDir\":\"" + nginxDir.getPath() + "\"}]").getBytes());
        Process start = new ProcessBuilder("nginx", "-p", nginxDir.getPath() + "/", "-c", "conf/nginx.conf").inheritIO().start();
        assertTrue(start.waitFor(10, TimeUnit.SECONDS) && start.exitValue() == 0);
        return port;
    }

    private void stopNginx() throws Exception {
        File nginxDir = new File(robotHome.getParentFile(), "nginx");
        new ProcessBuilder("nginx", "-p", nginxDir.getPath() + "/", "-c", "conf/nginx.conf", "-s", "stop").start().waitFor();
    }

    @Test
    void nginxLogArchiverRotatesTheAccessLogOfARegisteredNginx() throws Exception {
        File logs = new File(robotHome.getParentFile(), "nginx/logs");
        int port = startNginx("logs/nginx.pid");
        try {
            IOUtils.toString(new URL("http://127.0.0.1:" + port + "/before").openStream(), StandardCharsets.UTF_8);
            await(() -> new File(logs, "access.log").length() > 0);

            // the archive a robot made earlier today, before it was started again
            String earlier = "nginx-access-log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-1.log.gz";
            write(logs, earlier, "earlier");

            NginxLogArchiver.archiveNginxLog();

            File[] archives = logs.listFiles((dir, name) -> name.matches("nginx-access-log-\\d{4}-\\d{2}-\\d{2}-\\d+\\.log\\.gz")
                    && !name.equals(earlier));
            assertNotNull(archives);
            assertEquals(1, archives.length);
            assertEquals("earlier", read(logs, earlier));
            try (InputStream in = new GZIPInputStream(new FileInputStream(archives[0]))) {
                assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("GET /before"));
            }
            IOUtils.toString(new URL("http://127.0.0.1:" + port + "/after").openStream(), StandardCharsets.UTF_8);
            await(() -> {
                try {
                    return new String(Files.readAllBytes(new File(logs, "access.log").toPath())).contains("GET /after");
                } catch (java.io.IOException e) {
                    return false;
                }
            });
        } finally {
            stopNginx();
        }
    }

    // fault: an nginx that can't be signalled goes on writing to the renamed log, which is kept
    @Test
    void nginxLogArchiverKeepsTheRenamedLogOfAnNginxItCannotSignal() throws Exception {
        File logs = new File(robotHome.getParentFile(), "nginx/logs");
        int port = startNginx("nginx.pid");
        try {
            IOUtils.toString(new URL("http://127.0.0.1:" + port + "/before").openStream(), StandardCharsets.UTF_8);
            await(() -> new File(logs, "access.log").length() > 0);

            NginxLogArchiver.archiveNginxLog();

            IOUtils.toString(new URL("http://127.0.0.1:" + port + "/after").openStream(), StandardCharsets.UTF_8);
            File[] pending = logs.listFiles((dir, name) -> name.endsWith(".pending"));
            assertNotNull(pending);
            assertEquals(1, pending.length);
            await(() -> {
                try {
                    return read(logs, pending[0].getName()).contains("GET /after");
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            stopNginx();
        }
    }
}
