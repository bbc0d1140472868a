package weaver.monitor.robot.core.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.plugin.PluginManager;

/**
 * The robot's HTTP port, where the monitor calls its plugins: a POST of {pluginId, action, params}
 * to /robot/action goes to that plugin's controller, and its answer is the reply.
 */
public class RobotHttpServer {

    public static final String ACTION_PATH = "/robot/action";

    private static final Logger logger = LogManager.getLogger(RobotHttpServer.class);

    public static HttpServer start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext(ACTION_PATH, RobotHttpServer::handle);
        server.start();
        logger.info("robot HTTP port listening on {}", server.getAddress());
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            JSONObject call = JSON.parseObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            PluginController controller = PluginManager.getInstance().getController(call.getString("pluginId"));
            if (controller == null) {
                status = 404;
                answer = "no plugin " + call.getString("pluginId");
            } else {
                answer = controller.execute(call);
            }
        } catch (Exception e) {
            logger.error("call failed", e);
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] reply = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
