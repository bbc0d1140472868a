// Stand-in for the business application server whose services the monitor watches:
// answers the thread-pool, APM-agent and health endpoints with figures from this JVM; with
// -Dstandin.app.health.delay=<ms> its health endpoint answers that much later, as a hung service.
package standin.app;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppServerStandIn {

    public static final int DEFAULT_PORT = 8090;

    private final ThreadPoolExecutor executor;

    private AppServerStandIn(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public static HttpServer start(int port) throws IOException {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 8, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "app-standin-http");
                    t.setDaemon(true);
                    return t;
                });
        AppServerStandIn standIn = new AppServerStandIn(executor);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("Application server stand-in listening on " + server.getAddress());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Object data;
            if ("/sapi/dynamic/common/config/thread".equals(path)) {
                data = threads();
            } else if ("/remote/emonitor/apmagent".equals(path)) {
                data = "true".equals(System.getProperty("standin.apm.loaded")) ? 1 : 0;
            } else if ("/remote/emonitor/health".equals(path)) {
                Thread.sleep(Long.getLong("standin.app.health.delay", 0L));
                data = health();
            } else {
                send(ex, 404, result(404, "not found"));
                return;
            }
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, result(405, "method not allowed"));
                return;
            }
            send(ex, 200, result(200, data));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    private static JSONObject result(int code, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("data", data);
        return r;
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray threads() {
        JSONObject pool = new JSONObject(true);
        pool.put("Name", "httpPool");
        pool.put("ActiveCount", executor.getActiveCount());
        pool.put("InitialSize", executor.getCorePoolSize());
        pool.put("MaxActive", executor.getMaximumPoolSize());
        JSONArray list = new JSONArray();
        list.add(pool);
        return list;
    }

    private static JSONObject health() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        JSONObject h = new JSONObject(true);
        h.put("heapUsed", heap.getUsed());
        h.put("heapMax", heap.getMax());
        h.put("threads", ManagementFactory.getThreadMXBean().getThreadCount());
        h.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        return h;
    }
}
