// Stand-in for an Elasticsearch node: answers GET /_nodes/stats and GET /_cluster/health
// with figures taken from this JVM at the time of the request.
package standin.es;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class EsStandIn {

    public static final int DEFAULT_PORT = 9200;
    static final String NODE_ID = "standin-node-" + ProcessHandle.current().pid();
    static final String[] POOLS = {"generic", "management", "get", "force_merge", "flush", "analyze"};

    /** Requests served and their total time in millis, per path kind. */
    static final class Counter {
        final AtomicLong count = new AtomicLong();
        final AtomicLong millis = new AtomicLong();
    }

    private final Counter stats = new Counter();   // /_nodes/stats, reported as "search"
    private final Counter health = new Counter();  // /_cluster/health, reported as "get"
    private final Counter other = new Counter();   // any other path, reported as "merges"
    private final AtomicLong inFlight = new AtomicLong();
    private final ThreadPoolExecutor executor;

    private EsStandIn(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public static HttpServer start(int port) throws IOException {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "es-standin-http");
                    t.setDaemon(true);
                    return t;
                });
        EsStandIn standIn = new EsStandIn(executor);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("ES stand-in listening on " + server.getAddress());
    }

    private void handle(HttpExchange ex) throws IOException {
        long startNanos = System.nanoTime();
        inFlight.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        Counter counter;
        int status = 200;
        String body;
        try {
            if ("/_nodes/stats".equals(path)) {
                counter = stats;
                body = nodesStats().toJSONString();
            } else if ("/_cluster/health".equals(path)) {
                counter = health;
                body = clusterHealth().toJSONString();
            } else {
                counter = other;
                status = 404;
                body = "{\"error\":\"no handler for " + path.replace("\"", "") + "\",\"status\":404}";
            }
            if (status == 200 && !"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                status = 405;
                body = "{\"error\":\"method not allowed\",\"status\":405}";
            }
            send(ex, status, body);
        } finally {
            inFlight.decrementAndGet();
            ex.close();
        }
        counter.count.incrementAndGet();
        counter.millis.addAndGet(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject nodesStats() {
        JSONObject node = new JSONObject(true);
        node.put("ip", "127.0.0.1");
        node.put("jvm", jvm());
        node.put("fs", fs());
        node.put("indices", indices());
        node.put("thread_pool", threadPool());

        JSONObject nodes = new JSONObject(true);
        nodes.put(NODE_ID, node);
        JSONObject root = new JSONObject(true);
        root.put("cluster_name", "standin");
        root.put("nodes", nodes);
        return root;
    }

    private static JSONObject jvm() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        JSONObject mem = new JSONObject(true);
        mem.put("heap_used_percent", max > 0 ? heap.getUsed() * 100 / max : 0);

        List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
        JSONObject collectors = new JSONObject(true);
        collectors.put("young", collector(gcs.isEmpty() ? null : gcs.get(0)));
        collectors.put("old", collector(gcs.isEmpty() ? null : gcs.get(gcs.size() - 1)));
        JSONObject gc = new JSONObject(true);
        gc.put("collectors", collectors);

        JSONObject jvm = new JSONObject(true);
        jvm.put("mem", mem);
        jvm.put("gc", gc);
        return jvm;
    }

    private static JSONObject collector(GarbageCollectorMXBean bean) {
        JSONObject c = new JSONObject(true);
        c.put("collection_count", bean == null ? 0 : Math.max(0, bean.getCollectionCount()));
        c.put("collection_time_in_millis", bean == null ? 0 : Math.max(0, bean.getCollectionTime()));
        return c;
    }

    private static JSONObject fs() {
        File dir = new File(".");
        JSONObject total = new JSONObject(true);
        total.put("total_in_bytes", dir.getTotalSpace());
        total.put("free_in_bytes", dir.getUsableSpace());
        JSONObject fs = new JSONObject(true);
        fs.put("total", total);
        return fs;
    }

    private JSONObject indices() {
        JSONObject get = new JSONObject(true);
        get.put("total", health.count.get());
        get.put("time_in_millis", health.millis.get());

        JSONObject search = new JSONObject(true);
        search.put("query_total", stats.count.get());
        search.put("query_time_in_millis", stats.millis.get());
        // requests being handled right now, this one included
        search.put("query_current", inFlight.get());

        JSONObject docs = new JSONObject(true);
        docs.put("count", stats.count.get() + health.count.get() + other.count.get());

        // one segment per path kind that has been requested so far
        JSONObject segments = new JSONObject(true);
        segments.put("count", (stats.count.get() > 0 ? 1 : 0) + (health.count.get() > 0 ? 1 : 0)
                + (other.count.get() > 0 ? 1 : 0));

        JSONObject merges = new JSONObject(true);
        merges.put("total", other.count.get());
        merges.put("total_time_in_millis", other.millis.get());

        // refresh: all requests served, on every path
        JSONObject refresh = new JSONObject(true);
        refresh.put("total", stats.count.get() + health.count.get() + other.count.get());
        refresh.put("total_time_in_millis", stats.millis.get() + health.millis.get() + other.millis.get());

        JSONObject indices = new JSONObject(true);
        indices.put("get", get);
        indices.put("search", search);
        indices.put("docs", docs);
        indices.put("segments", segments);
        indices.put("merges", merges);
        indices.put("refresh", refresh);
        return indices;
    }

    /** Every pool name reports the HTTP server's own executor. */
    private JSONObject threadPool() {
        JSONObject pools = new JSONObject(true);
        for (String name : POOLS) {
            JSONObject p = new JSONObject(true);
            p.put("threads", executor.getPoolSize());
            p.put("queue", executor.getQueue().size());
            p.put("active", executor.getActiveCount());
            p.put("rejected", 0);
            p.put("largest", executor.getLargestPoolSize());
            p.put("completed", executor.getCompletedTaskCount());
            pools.put(name, p);
        }
        return pools;
    }

    private static JSONObject clusterHealth() {
        // one primary shard per available processor, no replicas
        int shards = Runtime.getRuntime().availableProcessors();
        JSONObject root = new JSONObject(true);
        root.put("cluster_name", "standin");
        root.put("status", "green");
        root.put("active_shards", shards);
        root.put("active_primary_shards", shards);
        root.put("unassigned_shards", 0);
        return root;
    }
}
