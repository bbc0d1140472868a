// Stand-in for the licence server: refuses every request (403, {"status":false}), so nothing that
// needs a licence can pass it.
package standin.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStandIn {

    public static final int DEFAULT_PORT = 8098;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenseServerStandIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("licence server stand-in listening on " + server.getAddress());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] bytes = "{\"status\":false,\"msg\":\"no licence\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(403, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }
}
