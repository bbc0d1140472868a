// Stand-in for a Nacos config server, held in memory: its open API /nacos/v1/cs/configs lists
// configs (search=accurate, paged), answers one config by dataId and group, and publishes one (POST);
// /nacos/v1/ns/instance updates a service instance (PUT: serviceName, ip, port, enabled) and
// answers it (GET).
package standin.nacos;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

public class NacosStandIn {

    public static final int DEFAULT_PORT = 8848;

    /** Configs by group, then data id. */
    private final Map<String, JSONObject> configs = new ConcurrentSkipListMap<>();

    /** Service instances by service name, ip and port. */
    private final Map<String, JSONObject> instances = new ConcurrentSkipListMap<>();

    public static HttpServer start(int port) throws IOException {
        NacosStandIn standIn = new NacosStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/cs/configs", standIn::handle);
        server.createContext("/nacos/v1/ns/instance", standIn::handleInstance);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("Nacos stand-in listening on " + server.getAddress());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                Map<String, String> form = params(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
                JSONObject config = new JSONObject(true);
                config.put("dataId", form.get("dataId"));
                config.put("group", form.getOrDefault("group", "DEFAULT_GROUP"));
                config.put("content", form.get("content"));
                configs.put(config.getString("group") + "\n" + config.getString("dataId"), config);
                send(ex, 200, "true");
                return;
            }
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            String dataId = query.getOrDefault("dataId", "");
            String group = query.getOrDefault("group", "");
            if (!query.containsKey("search")) {
                JSONObject config = configs.get(group + "\n" + dataId);
                if (config == null) {
                    send(ex, 404, "config data not exist");
                } else {
                    send(ex, 200, config.getString("content"));
                }
                return;
            }
            List<JSONObject> found = configs.values().stream()
                    .filter(config -> dataId.isEmpty() || dataId.equals(config.getString("dataId")))
                    .filter(config -> group.isEmpty() || group.equals(config.getString("group")))
                    .collect(Collectors.toList());
            int pageNo = Integer.parseInt(query.getOrDefault("pageNo", "1"));
            int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
            JSONObject page = new JSONObject(true);
            page.put("totalCount", found.size());
            page.put("pageItems", found.stream().skip((long) (pageNo - 1) * pageSize).limit(pageSize).collect(Collectors.toList()));
            send(ex, 200, page.toJSONString());
        } finally {
            ex.close();
        }
    }

    private void handleInstance(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            String key = query.get("serviceName") + "\n" + query.get("ip") + "\n" + query.get("port");
            if ("PUT".equalsIgnoreCase(ex.getRequestMethod())) {
                JSONObject instance = new JSONObject(true);
                instance.put("service", query.get("serviceName"));
                instance.put("ip", query.get("ip"));
                instance.put("port", Integer.valueOf(query.get("port")));
                instance.put("enabled", !"false".equals(query.get("enabled")));
                instances.put(key, instance);
                send(ex, 200, "ok");
                return;
            }
            JSONObject instance = instances.get(key);
            if (instance == null) {
                send(ex, 404, "no instance");
            } else {
                send(ex, 200, instance.toJSONString());
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
