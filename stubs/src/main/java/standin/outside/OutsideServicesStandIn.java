// Stand-in for the outside services that the monitor pushes its data to (the security service,
// the data warehouse, the cloud store and contract management): answers every call with 200 and
// keeps each POST in RECEIVED ("path body").
package standin.outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

public class OutsideServicesStandIn {

    public static final int DEFAULT_PORT = 8097;

    public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OutsideServicesStandIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("outside services stand-in listening on " + server.getAddress());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
                RECEIVED.add(ex.getRequestURI().getPath() + " " + body);
            }
            byte[] bytes = "{\"status\":true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }
}
