package weaver.monitor.robot.core.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeroturnaround.zip.ZipUtil;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.plugin.PluginManager;

/**
 * The robot's HTTP port, where the monitor calls its plugins: a POST of {pluginId, action, params}
 * to /robot/action goes to that plugin's controller, and its answer is the reply. The monitor
 * also pushes files to /robot/upload?dir=&amp;name=&amp;unpack= and pulls them from /robot/download?path=,
 * and asks /robotHttpHealth.json whether the robot answers. All but the health check answer only a
 * request whose header robot-token holds the token that this robot sent the monitor when it
 * registered.
 */
public class RobotHttpServer {

    public static final String ACTION_PATH = "/robot/action";
    public static final String UPLOAD_PATH = "/robot/upload";
    public static final String DOWNLOAD_PATH = "/robot/download";
    public static final String HEALTH_PATH = "/robotHttpHealth.json";
    public static final String TOKEN_HEADER = "robot-token";
    public static final String TOKEN = UUID.randomUUID().toString();

    private static final Logger logger = LogManager.getLogger(RobotHttpServer.class);

    public static HttpServer start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext(ACTION_PATH, signed(RobotHttpServer::handle));
        server.createContext(UPLOAD_PATH, signed(RobotHttpServer::upload));
        server.createContext(DOWNLOAD_PATH, signed(RobotHttpServer::download));
        server.createContext(HEALTH_PATH, exchange -> reply(exchange, 200,
                JSON.toJSONString(Collections.singletonMap("status", 1)).getBytes(StandardCharsets.UTF_8)));
        server.start();
        logger.info("robot HTTP port listening on {}", server.getAddress());
        return server;
    }

    private static HttpHandler signed(HttpHandler handler) {
        return exchange -> {
            if (TOKEN.equals(exchange.getRequestHeaders().getFirst(TOKEN_HEADER))) {
                handler.handle(exchange);
            } else {
                reply(exchange, 403, "no valid robot-token".getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static void upload(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        File dir = new File(query.get("dir"));
        dir.mkdirs();
        File file = new File(dir, new File(query.get("name")).getName());
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (Boolean.parseBoolean(query.get("unpack"))) {
            ZipUtil.unpack(file, dir);
            Files.delete(file.toPath());
        }
        reply(exchange, 200, JSON.toJSONString(Collections.singletonMap("status", 1)).getBytes(StandardCharsets.UTF_8));
    }

    private static void download(HttpExchange exchange) throws IOException {
        File file = new File(query(exchange).get("path"));
        if (!file.isFile()) {
            reply(exchange, 404, ("no file " + file).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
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
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        reply(exchange, status, JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }
}
