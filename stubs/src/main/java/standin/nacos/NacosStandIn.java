// Stand-in for the Nacos config server of the watched system: its open API at
// /nacos/v1/cs/configs, where a POST (form dataId, group, content) publishes a config and a GET
// (?dataId=&group=) answers it, both held in memory.
package standin.nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class NacosStandIn {

    public static final int DEFAULT_PORT = 8848;

    private final Map<String, String> configs = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        NacosStandIn standIn = new NacosStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/cs/configs", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Nacos stand-in listening on " + server.getAddress());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                Map<String, String> form = parse(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
                configs.put(form.get("group") + "/" + form.get("dataId"), form.get("content"));
                send(ex, 200, "true");
                return;
            }
            Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
            String content = configs.get(query.get("group") + "/" + query.get("dataId"));
            if (content == null) {
                send(ex, 404, "config data not exist");
            } else {
                send(ex, 200, content);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form == null) {
            return values;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
