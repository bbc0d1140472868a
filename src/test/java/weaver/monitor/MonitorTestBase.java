package weaver.monitor;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Assertions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.app.AppServerStandIn;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.server.PacketServer;
import weaver.monitor.robot.RobotMain;
import weaver.monitor.rule.RuleScheduler;

/**
 * Starts the monitor as its main does, in a home of its own, with free web and packet ports.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "netty.port=0")
public abstract class MonitorTestBase {

    public static final File HOME;

    public static final String ADMIN_PASSWORD = "test-admin";

    /**
     * The user of the MariaDB (127.0.0.1:3306) and PostgreSQL (127.0.0.1:5432) servers that .ci/run starts.
     */
    public static final String DB_USER = "monitor", DB_PASSWORD = "monitor";

    @LocalServerPort
    protected int webPort;

    static {
        try {
            HOME = Files.createTempDirectory("monitor-home").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("monitor.path", HOME.getAbsolutePath());
        System.setProperty("monitor.admin.password", ADMIN_PASSWORD);
        // ScanCheckService restarts the services it takes down (whether it runs is its table's setting)
        System.setProperty("autoRestart", "1");
        // the docker commands run the docker stand-in, which keeps its images and containers in <home>/docker
        System.setProperty("docker.command", Paths.get(System.getProperty("java.home"), "bin", "java") + " -Ddocker.standin.home="
                + new File(HOME, "docker") + " -cp " + new File("target/classes").getAbsolutePath() + " standin.docker.DockerStandIn");
    }

    /**
     * The home of the robot that startRobot starts, once for all tests.
     */
    protected static File robotHome;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected PacketServer packetServer;

    @Autowired
    protected RuleScheduler ruleScheduler;

    /**
     * Starts a robot on this machine by its main, the first time only.
     */
    protected void startRobot() throws Exception {
        if (robotHome == null) {
            robotHome = new File(Files.createTempDirectory("robot").toFile(), "robot");
            System.setProperty("robot.home", robotHome.getPath());
            System.setProperty("monitor.port", String.valueOf(packetServer.getPort()));
            System.setProperty("robot.http.port", "0");
            RobotMain.main(new String[0]);
        }
    }

    /**
     * Posts a JSON body to a page operation as the logged-in admin; answers the status and the body.
     */
    protected HttpResponse<String> postJson(String operation, String body) throws Exception {
        String login = Base64.getEncoder().encodeToString(("admin:" + ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/" + operation))
                .header("Authorization", "Basic " + login).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Opens the websocket of a page as the logged-in admin; each message it gets goes into the list.
     */
    protected WebSocket listen(String page, List<String> messages) {
        String login = Base64.getEncoder().encodeToString(("admin:" + ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Basic " + login)
                .buildAsync(URI.create("ws://127.0.0.1:" + webPort + "/websocket/" + page), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        messages.add(data.toString());
                        socket.request(1);
                        return null;
                    }
                }).join();
    }

    /**
     * An image archive as docker save writes it: manifest.json naming the tags and one layer.
     */
    protected static void imageArchive(File archive, String tags, String file, String content) throws Exception {
        File dir = Files.createTempDirectory("image").toFile();
        File layer = new File(dir, "layer");
        new File(layer, file).getParentFile().mkdirs();
        Files.write(new File(layer, file).toPath(), content.getBytes(StandardCharsets.UTF_8));
        tar(new File(dir, "layer.tar"), layer, ".");
        Files.write(new File(dir, "manifest.json").toPath(),
                ("[{\"Config\":\"config.json\",\"RepoTags\":[" + tags + "],\"Layers\":[\"layer.tar\"]}]").getBytes(StandardCharsets.UTF_8));
        archive.getParentFile().mkdirs();
        tar(archive, dir, "manifest.json", "layer.tar");
    }

    protected static void tar(File archive, File dir, String... entries) throws Exception {
        String[] command = new String[4 + entries.length];
        command[0] = "tar";
        command[1] = "-cf";
        command[2] = archive.getAbsolutePath();
        command[3] = "-C" + dir.getAbsolutePath();
        System.arraycopy(entries, 0, command, 4, entries.length);
        Assertions.assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Writes the text (UTF-8) into the file of that name in the folder, making its folders; answers the file.
     */
    protected static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * A server folder whose start.sh starts the application-server stand-in on the port (with the
     * JVM options given; its pid into app.pid), and whose stop.sh has it end two seconds after the
     * script returns, as a Tomcat's shutdown does.
     */
    protected static File appServerDir(int port, String options) throws Exception {
        File dir = Files.createTempDirectory("app").toFile();
        String classpath = new File(AppServerStandIn.class.getProtectionDomain().getCodeSource().getLocation().getPath()) + File.pathSeparator
                + new File(JSON.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        write(dir, "start.sh", "nohup " + System.getProperty("java.home") + "/bin/java " + options + " -cp " + classpath
                + " standin.app.AppServerStandIn " + port + " > app.log 2>&1 &\necho $! > app.pid\n");
        write(dir, "stop.sh", "pid=$(cat app.pid); (sleep 2; kill $pid) > /dev/null 2>&1 &\n");
        return dir;
    }

    protected static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    protected void sendLine(String line) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", packetServer.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assertions.fail("condition not met within 10s");
            }
            Thread.sleep(50);
        }
    }

    protected int count(String sql, Object... args) {
        return jdbcTemplate.queryForObject(sql, Integer.class, args);
    }

    /**
     * The machine registered with that ip, registered now when there is none.
     */
    protected String machineFor(String ip) {
        String id = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        if (id == null) {
            id = "m-" + ip;
            jdbcTemplate.update("insert into machine_info(id, ip) values(?, ?)", id, ip);
        }
        return id;
    }

    protected void registerServer(String id, String machineId, String name, String type, String dir, int port) {
        jdbcTemplate.update("merge into server_info(id, machine_id, server_name, servertype, server_dir, serverport) key(id) values(?,?,?,?,?,?)",
                id, machineId, name, type, dir, String.valueOf(port));
    }
}
