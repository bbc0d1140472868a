package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import standin.app.AppServerStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.rule.update.ApmAgent;

/**
 * The APM agent reaches application JVMs: through the robot when a server reports its status, and
 * by attaching directly on the monitor's own machine.
 */
class ApmTest extends MonitorTestBase {

    private JSONObject statusPacket(String serverId, String data) {
        JSONObject packet = new JSONObject();
        packet.put("handler", "ApmStatusHandler");
        packet.put("sign", serverId);
        JSONObject body = new JSONObject();
        body.put("status", 1);
        body.put("data", data);
        packet.put("body", body);
        return packet;
    }

    @Test
    void statusPacketsAskTheRobotToAttach() throws Exception {
        HttpServer app = AppServerStandIn.start(0);
        String machine = machineFor("127.0.0.1");
        registerServer("s-apm", machine, "weaver-demo", "E10_MICRO", "/tmp", app.getAddress().getPort());
        try (Socket robot = new Socket("127.0.0.1", packetServer.getPort())) {
            robot.setSoTimeout(2000);
            robot.getOutputStream().write("{\"handler\":\"PortsPacketHandler\",\"ip\":\"127.0.0.1\",\"sign\":\"apm-robot\",\"body\":{\"time\":1,\"usePorts\":1}}\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(robot.getInputStream(), StandardCharsets.UTF_8));
            await(() -> count("select count(*) from PORT_INFO where IP = 'apm-robot'") == 1);

            sendLine(statusPacket("s-apm", "{\"code\":200,\"data\":0}").toJSONString());
            JSONObject attach = JSON.parseObject(in.readLine());
            assertEquals("e10", attach.getString("module"));
            assertEquals("AttachApmAgentHandler", attach.getString("handler"));
            assertEquals("s-apm", attach.getJSONObject("body").getString("id"));

            sendLine(statusPacket("s-apm", "{\"code\":200,\"data\":1}").toJSONString());
            assertThrows(SocketTimeoutException.class, in::readLine);

            // no answer from the agent: the server's own state decides, once for each process
            sendLine(statusPacket("s-apm", "down").toJSONString());
            assertEquals("s-apm", JSON.parseObject(in.readLine()).getJSONObject("body").getString("id"));
            sendLine(statusPacket("s-apm", "down").toJSONString());
            assertThrows(SocketTimeoutException.class, in::readLine);
        } finally {
            app.stop(0);
            jdbcTemplate.update("delete from server_info where id = 's-apm'");
        }
    }

    private static int apmData(URL status) {
        try {
            return JSON.parseObject(IOUtils.toString(status, StandardCharsets.UTF_8)).getIntValue("data");
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    void theRobotAttachesTheAgentToItsServerWhenTheMonitorAsks() throws Exception {
        startRobot();
        File serverDir = Files.createTempDirectory("robot-app-server").toFile();
        write(robotHome, "app/conf/servers.json", "[{\"id\":\"s-robot\",\"serverName\":\"weaver-demo-robot\",\"servertype\":\"E10_MICRO\","
                + "\"serverDir\":\"" + serverDir + "\"}]");
        new File(robotHome, "copyFile").mkdirs();
        File[] agentJars = new File("target").listFiles((dir, name) -> name.endsWith("-apm-agent.jar"));
        Files.copy(agentJars[0].toPath(), Paths.get(robotHome.getPath(), "copyFile", "weaver-emonitor-runtime.jar"));
        // started before the server: a tail on its log, and another server whose folder begins with its folder's path
        write(serverDir, "logs/catalina.out", "started\n");
        Process tail = new ProcessBuilder("tail", "-f", serverDir + "/logs/catalina.out").start();
        int otherPort = freePort();
        Process other = startAppServer(serverDir + "2", otherPort);
        int port = freePort();
        Process app = startAppServer(serverDir.getPath(), port);
        String machine = machineFor("127.0.0.1");
        registerServer("s-robot", machine, "weaver-demo-robot", "E10_MICRO", serverDir.getPath(), port);
        URL status = new URL("http://127.0.0.1:" + port + "/remote/emonitor/apmagent");
        try {
            long end = System.currentTimeMillis() + 30000;
            while (MonitorAgentManager.getInstance().getClientIdByMachineId(machine) == null && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            await(() -> apmData(status) == 0);
            // a server the robot doesn't hold and a handler it doesn't have are logged; the link goes on
            String robot = MonitorAgentManager.getInstance().getClientIdByMachineId(machine);
            SendMsgProcessor.getInstance().sendDataToClient(robot, "e10", "AttachApmAgentHandler", Collections.singletonMap("id", "s-none"));
            SendMsgProcessor.getInstance().sendDataToClient(robot, "e10", "NoSuchHandler", Collections.emptyMap());
            sendLine(statusPacket("s-robot", "{\"code\":200,\"data\":0}").toJSONString());

            await(() -> apmData(status) == 1);
            assertEquals(agentJars[0].length(), new File(serverDir, "weaverAgent/weaver-emonitor-runtime.jar").length());
            assertTrue(tail.isAlive());
            assertEquals(0, apmData(new URL("http://127.0.0.1:" + otherPort + "/remote/emonitor/apmagent")));
        } finally {
            app.destroy();
            other.destroy();
            tail.destroy();
            jdbcTemplate.update("delete from server_info where id = 's-robot'");
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** An application server on the robot's machine: a java process whose command line names its folder. */
    private static Process startAppServer(String serverDir, int port) throws IOException {
        ProcessBuilder appServer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcatalina.base=" + serverDir, AppServerStandIn.class.getName(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        appServer.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        return appServer.start();
    }

    @Test
    void apmAgentAttachesTheAgentJarToALocalJvm() throws Exception {
        HttpServer app = AppServerStandIn.start(0);
        File serverDir = Files.createTempDirectory("app-server").toFile();
        File agentDir = new File(serverDir, "weaverAgent");
        agentDir.mkdirs();
        File[] agentJars = new File("target").listFiles((dir, name) -> name.endsWith("-apm-agent.jar"));
        Files.copy(agentJars[0].toPath(), Paths.get(agentDir.getPath(), "weaver-emonitor-runtime.jar"));
        String machine = machineFor("127.0.0.1");
        registerServer("s-local", machine, "weaver-demo-local", "E10_MICRO", serverDir.getPath(), app.getAddress().getPort());
        try {
            weaver.monitor.rule.common.bus.complexOpe.ServerAction.getInstance().getStatus(new weaver.monitor.rule.common.entity.ServerInfo("s-local"));
            assertEquals(ProcessHandle.current().pid(), count("select pid from server_info where id = 's-local'"));

            ruleScheduler.getRule(ApmAgent.class.getName()).process();

            assertEquals("true", System.getProperty("standin.apm.loaded"));
        } finally {
            app.stop(0);
            jdbcTemplate.update("delete from server_info where id = 's-local'");
        }
    }
}
