package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;

/**
 * The nginx config sync, through the web port, on a real nginx registered on this machine (its
 * folder holds its config, conf.d/weapp.conf, and its start and stop scripts).
 */
class NginxConfigControlTest extends MonitorTestBase {

    private File nginxDir;

    private int port;

    private String weappConf;

    @BeforeEach
    void startNginx() throws Exception {
        nginxDir = Files.createTempDirectory("nginx").toFile();
        new File(nginxDir, "logs").mkdirs();
        new File(nginxDir, "conf.d").mkdirs();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        write("nginx.conf", "user root; daemon on; pid logs/nginx.pid; error_log logs/error.log;\n"
                + "events { worker_connections 16; }\n"
                + "http { access_log off; client_body_temp_path logs; proxy_temp_path logs; fastcgi_temp_path logs;"
                + " uwsgi_temp_path logs; scgi_temp_path logs; include conf.d/*.conf; }\n");
        weappConf = "server {\n    listen 127.0.0.1:" + port + ";\n    location / {\n        return 200 'ok';\n    }\n}\n";
        write("conf.d/weapp.conf", weappConf);
        write("start.sh", "nginx -p \"$(pwd)/\" -c nginx.conf > logs/start.out 2>&1\n");
        write("stop.sh", "nginx -p \"$(pwd)/\" -c nginx.conf -s stop > logs/stop.out 2>&1\n"
                + "for i in $(seq 50); do [ -f logs/nginx.pid ] || break; sleep 0.1; done\n");
        assertEquals(0, new ProcessBuilder("sh", "start.sh").directory(nginxDir).start().waitFor());
        await(() -> get("/").equals("ok"));
        registerServer("ng-sync", machineFor("127.0.0.1"), "nginx", "around_server", nginxDir.getPath(), port);
    }

    @AfterEach
    void stopNginx() throws Exception {
        jdbcTemplate.update("delete from server_info where id = 'ng-sync'");
        new ProcessBuilder("sh", "stop.sh").directory(nginxDir).start().waitFor();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(nginxDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String get(String path) {
        try {
            return IOUtils.toString(new URL("http://127.0.0.1:" + port + path).openStream(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private String pid() throws Exception {
        return new String(Files.readAllBytes(new File(nginxDir, "logs/nginx.pid").toPath())).trim();
    }

    private JSONObject sync(String snippet) throws Exception {
        return JSON.parseObject(postJson("syncNginxConfig.json",
                JSON.toJSONString(Collections.singletonMap("nginxConfigContent", snippet))).body());
    }

    @Test
    void aLocationIsMergedWithABackupAndNginxRestarted() throws Exception {
        await(() -> new File(nginxDir, "logs/nginx.pid").isFile());
        String pid = pid();

        JSONObject answer = sync("location /synced {\n    return 200 'synced';\n}");

        assertEquals(true, answer.get("status"), answer.toJSONString());
        await(() -> get("/synced").equals("synced"));
        assertEquals("ok", get("/"));
        assertNotEquals(pid, pid());
        File[] backups = new File(nginxDir, "conf.d").listFiles((dir, name) -> name.matches("weapp\\.conf-\\d{12}"));
        assertEquals(1, backups.length);
        assertEquals(weappConf, new String(Files.readAllBytes(backups[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void theFirstServerOfAnHttpBlockWithTwoServersIsMergedIntoAConfigNginxAccepts() throws Exception {
        await(() -> new File(nginxDir, "logs/nginx.pid").isFile());
        write("nginx.conf", "user root; daemon on; pid logs/nginx.pid; error_log logs/error.log;\n"
                + "events { worker_connections 16; }\ninclude conf.d/*.conf;\n");
        write("conf.d/weapp.conf", "http {\naccess_log off; client_body_temp_path logs; proxy_temp_path logs; fastcgi_temp_path logs;"
                + " uwsgi_temp_path logs; scgi_temp_path logs;\n" + weappConf
                + weappConf.replace("listen", "server_name second;\n    listen").replace("'ok'", "'second'") + "}\n");

        assertEquals(true, sync("location /synced {\n    return 200 'synced';\n}").get("status"));

        await(() -> get("/synced").equals("synced"));
        assertEquals(0, new ProcessBuilder("nginx", "-t", "-p", nginxDir.getPath() + "/", "-c", "nginx.conf").start().waitFor());
    }

    // faults: a plain server proxying to an https upstream on 443 is the HTTP server the snippet goes to
    @Test
    void aServerProxyingToHttpsOn443IsStillThePlainHttpServer() throws Exception {
        await(() -> new File(nginxDir, "logs/nginx.pid").isFile());
        write("nginx.conf", "user root; daemon on; pid logs/nginx.pid; error_log logs/error.log;\n"
                + "events { worker_connections 16; }\ninclude conf.d/*.conf;\n");
        write("conf.d/weapp.conf", "http {\naccess_log off; client_body_temp_path logs; proxy_temp_path logs; fastcgi_temp_path logs;"
                + " uwsgi_temp_path logs; scgi_temp_path logs;\n"
                + weappConf.replace("    location /", "    location /up {\n        proxy_pass https://127.0.0.1:443;\n    }\n    location /") + "}\n");

        JSONObject answer = sync("location /synced {\n    return 200 'synced';\n}");

        assertEquals(true, answer.get("status"), answer.toJSONString());
        await(() -> get("/synced").equals("synced"));
    }

    // faults: without an http block only the first server is merged; the snippet's /api replaces the file's,
    // a visitstatic block the snippet lacks stays with the directive before it, a location holding an if
    // block is replaced whole, and a path's trailing slash is kept
    @Test
    void theFirstServerOfAConfigWithoutHttpBlockTakesTheSnippetAndTheRestIsKept() throws Exception {
        await(() -> new File(nginxDir, "logs/nginx.pid").isFile());
        int second;
        try (ServerSocket socket = new ServerSocket(0)) {
            second = socket.getLocalPort();
        }
        write("conf.d/weapp.conf", weappConf.substring(0, weappConf.length() - 2)
                + "    location /api {\n        return 200 'old api';\n    }\n    client_max_body_size 10m;\n"
                + "    location /api/file/visitstatic {\n        return 200 'static';\n    }\n"
                + "    location /x {\n        if ($request_method = POST) {\n            return 405;\n        }\n        return 200 'old x';\n    }\n}\n"
                + "server {\n    listen 127.0.0.1:" + second + ";\n    location / {\n        return 200 'second';\n    }\n}\n");

        JSONObject answer = sync("location /api {\n    return 200 'api';\n}\nlocation /x {\n    return 200 'x';\n}\n"
                + "location /p/ {\n    return 200 'p';\n}");

        assertEquals(true, answer.get("status"), answer.toJSONString());
        await(() -> get("/x").equals("x"));
        assertEquals("api", get("/api"));
        assertEquals("static", get("/api/file/visitstatic"));
        assertEquals("p", get("/p/"));
        assertEquals("ok", get("/pq"));
        assertEquals("second", IOUtils.toString(new URL("http://127.0.0.1:" + second + "/").openStream(), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(new File(nginxDir, "conf.d/weapp.conf").toPath())).contains("client_max_body_size 10m;"));
    }

    @Test
    void anInvalidSnippetIsRefusedAndTheConfigLeftAlone() throws Exception {
        await(() -> new File(nginxDir, "logs/nginx.pid").isFile());
        String pid = pid();

        JSONObject answer = sync("location /bad {\n    return 200 'bad'\n}");

        assertEquals(false, answer.get("status"));
        assertTrue(answer.getString("msg").contains("/bad"), answer.getString("msg"));
        assertEquals(weappConf, new String(Files.readAllBytes(new File(nginxDir, "conf.d/weapp.conf").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(new String[]{"weapp.conf"}, new File(nginxDir, "conf.d").list());
        assertEquals(pid, pid());
    }
}
