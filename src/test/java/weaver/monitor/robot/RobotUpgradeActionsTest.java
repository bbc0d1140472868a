package weaver.monitor.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * The robot's actions for the nginx sync and the middleware upgrade of machines other than the
 * monitor's, called as the monitor calls them.
 */
class RobotUpgradeActionsTest extends MonitorTestBase {

    @BeforeEach
    void robot() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
    }

    private static JSONObject call(String action, String pluginId, String... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return JSON.parseObject(HttpClient.doPostSecurity(action, pluginId, "127.0.0.1", map, 60000, 5000));
    }

    @Test
    void syncNginxConfigMergesTheLocationsWithABackup() throws Exception {
        File conf = Files.createTempDirectory("conf.d").toFile();
        String old = "server {\n    listen 80;\n    location /api {\n        proxy_pass http://127.0.0.1:8080;\n    }\n}\n";
        write(conf, "weapp.conf", old);

        JSONObject answer = call("syncNginxConfig", "e-monitor-robot-upgrade", "ngConfigPath", conf + "/weapp.conf",
                "nginxConfigContent", "    location /api/file/visitstatic {\n        return 200 'static';\n    }\n\n", "installPath", conf.getParent());

        assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
        String merged = read(conf, "weapp.conf");
        assertTrue(merged.indexOf("location /api/file/visitstatic") < merged.indexOf("location /api {"), merged);
        assertEquals(old, read(conf.listFiles((dir, name) -> name.matches("weapp\\.conf-\\d{12}"))[0], ""));
    }

    @Test
    void syncNginxConfigReportsAMissingConfig() throws Exception {
        JSONObject answer = call("syncNginxConfig", "e-monitor-robot-upgrade", "ngConfigPath", robotHome + "/no-such.conf",
                "nginxConfigContent", "    location /x {\n        return 200 'x';\n    }\n", "installPath", robotHome.getPath());
        assertEquals(0, answer.getIntValue("status"));
        assertTrue(answer.getString("message").contains("no-such.conf"), answer.getString("message"));
    }

    @Test
    void execSystemCommandRunsTheCommandHere() throws Exception {
        assertEquals("hello\n", call("execSystemCommand", "e-monitor-robot-server", "command", "echo hello").getString("data"));
    }

    @Test
    void upgradeMiddlewareReplacesATomcatWithTheUploadedPackage() throws Exception {
        File base = Files.createTempDirectory("e10").toFile();
        File server = new File(base, "tomcat-" + base.getName());
        write(server, "bin/catalina.sh", "JAVA_OPTS=\"-XX:PermSize=128m -Xms1g\"\n");
        write(server, "conf/server.xml", "<Server port=\"8105\"/>");
        write(server, "webapps/ROOT/index.html", "app");
        File pkg = new File(base, "pkg");
        write(pkg, "tomcat/bin/catalina.sh", "new");
        write(pkg, "tomcat/lib/version.txt", "9.0.99");
        write(pkg, "tomcat/conf/server.xml", "<Server port=\"8005\"/>");
        assertEquals(0, new ProcessBuilder("tar", "-czf", base + "/tomcat.tar.gz", "-C", pkg.getPath(), "tomcat").start().waitFor());
        File backups = new File("/" + server.toPath().getName(0), "tomcat-update-bak");
        try {
            JSONObject answer = call("upgradeMiddleware", "e-monitor-robot-server", "installPath", server.getPath(),
                    "tomcatFile", base + "/tomcat.tar.gz", "targetId", "page", "ip", "127.0.0.1");

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals("9.0.99", read(server, "lib/version.txt"));
            assertEquals("app", read(server, "webapps/ROOT/index.html"));
            assertEquals("JAVA_OPTS=\"-Xms1g\"\n", read(server, "bin/catalina.sh"));
            assertEquals("<Server port=\"8105\"/>", read(server, "conf/server.xml"));
        } finally {
            for (File dir : backups.listFiles((dir, name) -> name.startsWith(server.getName() + "-"))) {
                FileUtils.deleteDirectory(dir);
            }
        }
    }

    @Test
    void overwriteFilesWritesThePackagesServiceFolderOverTheServersFolderAfterABackup() throws Exception {
        File pg = Files.createTempDirectory("pg").toFile();
        write(pg, "ecology/svc/webapps/ROOT/index.jsp", "v2");
        write(pg, "ecology/svc/sql/1.sql", "create table t(id int);");
        File zip = new File(robotHome, "versionUpgrade/uploadPackage/pg-o.zip");
        ZipUtil.zip(new File(pg, "ecology").getPath(), zip.getPath(), true);
        File server = Files.createTempDirectory("svc").toFile();
        write(server, "webapps/ROOT/index.jsp", "v1");
        write(server, "webapps/ROOT/WEB-INF/lib/old.jar", "old");

        JSONObject answer = call("overwriteFiles", "e-monitor-robot-upgrade", "pgFileName", "pg-o.zip", "sourceDir", "ecology/svc",
                "targetDir", server.getPath(), "taskId", "t-o", "delHis", "[\"/WEB-INF/lib/old.jar\"]");

        assertEquals("{\"insertFileList\":[],\"updateFileList\":[\"webapps/ROOT/index.jsp\"],\"deleteFileList\":[\"webapps/ROOT/WEB-INF/lib/old.jar\"]}",
                answer.getJSONObject("changes").toJSONString());
        assertEquals("v2", read(server, "webapps/ROOT/index.jsp"));
        assertFalse(new File(server, "webapps/ROOT/WEB-INF/lib/old.jar").exists());
        assertFalse(new File(server, "sql").exists());
        File backup = new File(robotHome, "versionUpgrade/backup/t-o/" + server.getAbsolutePath().replaceAll("[\\\\/:]", "_"));
        assertEquals("v1", read(backup, "webapps/ROOT/index.jsp"));
        assertEquals("old", read(backup, "webapps/ROOT/WEB-INF/lib/old.jar"));
    }
}
