package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;

/**
 * The middleware upgrade, through the web port: an uploaded JDK or Tomcat package upgrades the
 * services registered on this machine (small hand-made folders whose scripts record that they
 * ran), with its progress on the websocket of the page.
 */
class MiddlewareUpgradeControlTest extends MonitorTestBase {

    private static final String PAGE = "middlewareUpgrade";

    private final List<String> progress = new CopyOnWriteArrayList<>();

    private WebSocket webSocket;

    private File base;

    @BeforeEach
    void connect() throws Exception {
        switches("1");
        base = Files.createTempDirectory("e10").toFile();
        webSocket = listen(PAGE, progress);
    }

    @AfterEach
    void close() {
        jdbcTemplate.update("delete from server_info where id like 'mu-%'");
        webSocket.abort();
    }

    private static void switches(String on) throws Exception {
        new File(HOME, "conf").mkdirs();
        Files.write(new File(HOME, "conf/param.setting").toPath(), ("update-jdk = " + on + "\nupdate-tomcat = " + on + "\n").getBytes());
    }

    private static String basic() {
        return "Basic " + Base64.getEncoder().encodeToString(("admin:" + ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A tar.gz of the folder top (jdk or tomcat) that is made of the files given as name, text, ...
     */
    private byte[] archive(String top, String... files) throws Exception {
        File pkg = Files.createTempDirectory(base.toPath(), "pkg").toFile();
        for (int i = 0; i < files.length; i += 2) {
            write(new File(pkg, top), files[i], files[i + 1]);
        }
        File tar = new File(pkg, "pkg.tar.gz");
        assertEquals(0, new ProcessBuilder("tar", "-czf", tar.getPath(), "-C", pkg.getPath(), top).start().waitFor());
        return Files.readAllBytes(tar.toPath());
    }

    private void register(String id, File serverDir) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            registerServer(id, machineFor("127.0.0.1"), "weaver-" + id, "E10_MICRO", serverDir.getPath(), socket.getLocalPort());
        }
    }

    private JSONObject upload(String fileName, byte[] content) throws Exception {
        String boundary = "----upload" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"targetId\"\r\n\r\n" + PAGE + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/uploadMiddleware.json"))
                .header("Authorization", basic()).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        return JSON.parseObject(response.body());
    }

    private void awaitProgress(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (progress.stream().noneMatch(message -> message.contains(line)) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(progress.stream().anyMatch(message -> message.contains(line)), progress.toString());
    }

    @Test
    void aTomcatPackageReplacesTheTomcatKeepingItsAppsAndConfig() throws Exception {
        File events = new File(base, "events");
        File server = new File(base, "tomcat-" + base.getName());
        write(server, "bin/catalina.sh", "JAVA_OPTS=\"-Xmx1g -XX:MaxPermSize=256m\"\n");
        write(server, "bin/shutdown.sh", "echo stopped >> " + events + "\n");
        write(server, "conf/server.xml", "<Server port=\"8105\"/>");
        write(server, "webapps/ROOT/index.html", "app");
        write(server, "lib/version.txt", "9.0.1");
        register("mu-tomcat", server);
        File backups = new File("/" + server.toPath().getName(0), "tomcat-update-bak");
        try {
            JSONObject answer = upload("apache-tomcat-9.0.99.tar.gz", archive("tomcat", "bin/catalina.sh", "new", "conf/server.xml", "<Server port=\"8005\"/>",
                    "lib/version.txt", "9.0.99", "bin/startup.sh", "echo started >> " + events + "\n"));
            assertEquals(true, answer.get("status"), answer.toJSONString());
            assertEquals("tomcat", answer.getJSONObject("data").getString("type"));

            awaitProgress("Tomcat中间件升级流程完成");
            assertEquals("9.0.99", read(server, "lib/version.txt"));
            assertEquals("app", read(server, "webapps/ROOT/index.html"));
            assertEquals("JAVA_OPTS=\"-Xmx1g\"\n", read(server, "bin/catalina.sh"));
            assertEquals("<Server port=\"8105\"/>", read(server, "conf/server.xml"));
            assertEquals("stopped\nstarted\n", read(base, "events"));
            assertTrue(progress.stream().anyMatch(message -> message.contains("开始停止全部 E10 服务")), progress.toString());
            File[] backup = backups.listFiles((dir, name) -> name.startsWith(server.getName() + "-"));
            assertEquals(1, backup.length);
            assertEquals("9.0.1", read(backup[0], "lib/version.txt"));
        } finally {
            File[] backup = backups.listFiles((dir, name) -> name.startsWith(server.getName() + "-"));
            for (File dir : backup == null ? new File[0] : backup) {
                FileUtils.deleteDirectory(dir);
            }
        }
    }

    @Test
    void aJdkPackageReplacesTheJdkAndRewritesTheJvmOptions() throws Exception {
        File events = new File(base, "events");
        File jdk = new File(base, "jdk1.8");
        write(jdk, "release", "JAVA_VERSION=\"1.8.0\"");
        File server = new File(base, "tomcat");
        String catalina = "export JAVA_HOME=" + jdk + "\nJAVA_OPTS=\"-Xmx1g -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70\"\n";
        write(server, "bin/catalina.sh", catalina);
        write(server, "bin/shutdown.sh", "echo stopped >> " + events + "\n");
        write(server, "bin/startup.sh", "echo started >> " + events + "\n");
        register("mu-jdk", server);
        File backups = new File("/" + jdk.toPath().getName(0), "jdk-update-bak");
        try {
            JSONObject answer = upload("jdk-17.0.15_linux-x64.tar.gz", archive("jdk", "release", "JAVA_VERSION=\"17.0.15\""));
            assertEquals("jdk", answer.getJSONObject("data").getString("type"), answer.toJSONString());

            awaitProgress("JDK升级流程完成");
            assertEquals("JAVA_VERSION=\"17.0.15\"", read(jdk, "release"));
            assertEquals("export JAVA_HOME=" + jdk + "\nJAVA_OPTS=\"-Xmx1g\"\n", read(server, "bin/catalina.sh"));
            assertEquals("stopped\nstarted\n", read(base, "events"));
            assertTrue(progress.stream().anyMatch(message -> message.contains("成功: 1，失败: 0")), progress.toString());
            File[] backup = backups.listFiles((dir, name) -> name.matches("jdk-\\d{12}"));
            assertEquals("JAVA_VERSION=\"1.8.0\"", read(backup[0], "release"));
        } finally {
            File[] backup = backups.listFiles((dir, name) -> name.matches("jdk-\\d{12}"));
            for (File dir : backup == null ? new File[0] : backup) {
                FileUtils.deleteDirectory(dir);
            }
        }
    }

    // fault: a package without its top-level tomcat or jdk folder fails and puts the old Tomcat and JDK back
    @Test
    void aPackageWithoutItsTopFolderFailsAndPutsTheOldTomcatAndJdkBack() throws Exception {
        File events = new File(base, "events");
        File jdk = new File(base, "jdk1.8");
        write(jdk, "release", "JAVA_VERSION=\"1.8.0\"");
        File server = new File(base, "tomcat-" + base.getName());
        write(server, "bin/catalina.sh", "export JAVA_HOME=" + jdk + "\n");
        write(server, "bin/shutdown.sh", "echo stopped >> " + events + "\n");
        write(server, "bin/startup.sh", "echo started >> " + events + "\n");
        write(server, "webapps/ROOT/index.html", "app");
        write(server, "lib/version.txt", "9.0.1");
        register("mu-tomcat", server);

        upload("apache-tomcat-9.0.99.tar.gz", archive("apache-tomcat-9.0.99", "lib/version.txt", "9.0.99"));
        awaitProgress("Tomcat中间件升级流程完成");
        assertTrue(progress.stream().anyMatch(message -> message.contains("成功: 0，失败: 1")), progress.toString());
        assertEquals("9.0.1", read(server, "lib/version.txt"));
        assertEquals("app", read(server, "webapps/ROOT/index.html"));
        assertEquals("stopped\nstarted\n", read(base, "events"));

        upload("jdk-17.0.15_linux-x64.tar.gz", archive("jdk-17.0.15", "release", "JAVA_VERSION=\"17.0.15\""));
        awaitProgress("JDK升级流程完成");
        assertTrue(progress.stream().anyMatch(message -> message.contains("JDK升级完成，总共: 1，成功: 0，失败: 1")), progress.toString());
        assertEquals("JAVA_VERSION=\"1.8.0\"", read(jdk, "release"));
    }

    @Test
    void aFileOfAnotherTypeIsRefused() throws Exception {
        JSONObject answer = upload("tomcat-setup.exe", new byte[]{1, 2, 3});
        assertEquals(false, answer.get("status"));
        assertFalse(new File(HOME, "temp/tomcat-update/tomcat-setup.exe").exists());
    }

    @Test
    void withTheUpgradeSwitchedOffThePageIsToldAndNothingStopped() throws Exception {
        switches("0");
        File events = new File(base, "events");
        File server = new File(base, "tomcat");
        write(server, "bin/shutdown.sh", "echo stopped >> " + events + "\n");
        register("mu-off", server);

        assertEquals(true, upload("tomcat.tar.gz", archive("tomcat", "lib/version.txt", "9.0.99")).get("status"));

        awaitProgress("未开启Tomcat升级");
        assertFalse(events.exists());
    }
}
