package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.app.AppServerStandIn;
import standin.nacos.NacosStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;

/**
 * The health probe of the micro services, run as the scheduler runs it, against two instances of
 * one service: one answers, the other hangs (a stand-in in a process of its own, started and
 * stopped by its folder's scripts).
 */
class ScanCheckServiceTest extends MonitorTestBase {

    private static final String SERVICE = "weaver-scan-service";

    @Test
    void aHungInstanceIsWarnedAboutTakenOutOfRotationAndRestarted() throws Exception {
        HttpServer nacos = NacosStandIn.start(0);
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        HttpServer healthy = AppServerStandIn.start(0);
        int hungPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            hungPort = socket.getLocalPort();
        }
        File hungDir = hungServerDir(hungPort);
        String machine = machineFor("127.0.0.1");
        try {
            run(hungDir, "start.sh");
            awaitListening(hungPort, true, 20000);
            registerServer("s-scan-ok", machine, SERVICE, "E10_MICRO", Files.createTempDirectory("ok").toString(), healthy.getAddress().getPort());
            // registered with no pid: the dumps take the one that the probe's status check finds
            registerServer("s-scan-hung", machine, SERVICE, "E10_MICRO", hungDir.getPath(), hungPort);
            jdbcTemplate.update("update waring_setting set open_status = true, runtime_num = 1, runtime = 100 where id = 1");

            ruleScheduler.getRule(ScanCheckService.class.getName()).process();

            assertTrue(count("select count(*) from CONCURRENT_INFO where SERVERID = 's-scan-hung' and THREAD_COUNT > 0") > 0);
            await(() -> SentMessage.SENT.contains("127.0.0.1 告警项:" + SERVICE + ",平滑切换探测检测到服务宕机"));
            await(() -> !instance(hungPort).getBooleanValue("enabled"));
            assertEquals(404, HttpClient.doGetForLicense(instanceUrl(healthy.getAddress().getPort())).code);
            awaitListening(hungPort, false, 10000);
            awaitListening(hungPort, true, 120000);
        } finally {
            jdbcTemplate.update("update waring_setting set open_status = false, runtime_num = 3, runtime = 20000 where id = 1");
            jdbcTemplate.update("delete from server_info where id in ('s-scan-ok', 's-scan-hung')");
            run(hungDir, "stop.sh");
            healthy.stop(0);
            nacos.stop(0);
        }
    }

    /**
     * A service folder whose stand-in's health answers in 2 s (the probe waits 300 ms); its stats
     * file says it has started (state 2).
     */
    private static File hungServerDir(int port) throws Exception {
        File dir = appServerDir(port, "-Dstandin.app.health.delay=2000");
        write(dir, "webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties", "weaver.framework.stats.app.state=2\n");
        return dir;
    }

    private static void run(File dir, String script) throws Exception {
        new ProcessBuilder("sh", script).directory(dir).inheritIO().start().waitFor();
    }

    private static String instanceUrl(int port) {
        return "http://" + System.getProperty("nacos.addr") + "/nacos/v1/ns/instance?serviceName=" + SERVICE + "&ip=127.0.0.1&port=" + port;
    }

    private static JSONObject instance(int port) {
        HttpClient.HttpResult result = HttpClient.doGetForLicense(instanceUrl(port));
        return result.code == 200 ? JSON.parseObject(result.entity) : new JSONObject();
    }

    private static void awaitListening(int port, boolean listening, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (listens(port) != listening) {
            if (System.currentTimeMillis() > end) {
                fail("port " + port + (listening ? " not listening" : " still listening") + " after " + millis + " ms");
            }
            Thread.sleep(200);
        }
    }

    private static boolean listens(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
