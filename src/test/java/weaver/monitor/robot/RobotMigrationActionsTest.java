package weaver.monitor.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.zip.ZipUtil;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * The robot's actions for the whole-system migration on machines other than the monitor's,
 * called as the migration calls them.
 */
class RobotMigrationActionsTest extends MonitorTestBase {

    private File base;

    @BeforeEach
    void robot() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
        base = Files.createTempDirectory("migration").toFile();
    }

    private static Map<String, Object> params(Object... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return map;
    }

    private static JSONObject call(String action, Object... params) {
        return JSON.parseObject(HttpClient.doPostSecurity(action, "e-monitor-robot-e10", "127.0.0.1", params(params), 60000, 5000));
    }

    /**
     * Pushes the folder, zipped as name, into the robot's folder dir, as the monitor pushes a
     * package.
     */
    private static void push(File folder, String name, File dir) {
        File zip = new File(folder.getParentFile(), name);
        ZipUtil.pack(folder, zip);
        assertEquals(1, JSON.parseObject(HttpClient.postUpdateSecurity("127.0.0.1", false, dir.getPath(),
                Collections.singletonList(zip.getPath()))).getIntValue("status"));
    }

    @Test
    void catalinaShIsPointedAtTheNewAddressesAndCheckedForSourceIps() throws Exception {
        File order = new File(base, "order");
        write(order, "bin/catalina.sh", "JAVA_OPTS=\"-Dweaver.remote.discovery.server-addr=http://10.0.0.1:8080 "
                + "-Dweaver.allinone.configcenter.address=http://10.0.0.1:80 -Dmq=10.0.0.9 \"\n");
        String catalina = order + "/bin/catalina.sh";

        assertEquals(0, call("fixCatalinaShRemoteConfig", "catalinaFilePath", catalina, "url", "http://127.0.0.1:8081").getIntValue("status"));
        assertEquals(0, call("replaceCatalinaShConfigAddress", "catalinaFilePath", catalina, "url", "http://127.0.0.1:80").getIntValue("status"));
        assertEquals("JAVA_OPTS=\"-Dweaver.remote.discovery.server-addr=http://127.0.0.1:8081 "
                + "-Dweaver.allinone.configcenter.address=http://127.0.0.1:80 -Dmq=10.0.0.9 \"\n", read(order, "bin/catalina.sh"));

        JSONObject check = call("checkSourceIpExistNowEnv", "serverName", "order", "installPath", order.getPath(), "ips", ",10.0.0.1,10.0.0.9");
        assertEquals(1, check.getIntValue("status"));
        assertEquals(Collections.singletonList("10.0.0.9"), check.getJSONArray("data"));
        assertTrue(check.getString("msg").contains("10.0.0.9"), check.getString("msg"));
        assertEquals(0, call("checkSourceIpExistNowEnv", "serverName", "order", "installPath", order.getPath(), "ips", ",10.0.0.1").getIntValue("status"));

        // the monitor tells the page of a catalina.sh that could not be changed
        JSONObject missing = call("fixCatalinaShRemoteConfig", "catalinaFilePath", base + "/no/catalina.sh", "url", "http://127.0.0.1:8081");
        assertEquals(1, missing.getIntValue("status"));
    }

    @Test
    void shutdownAndRpcPortsAreRenumbered() throws Exception {
        File order = new File(base, "order");
        write(order, "conf/server.xml", "<Server port=\"8005\" shutdown=\"SHUTDOWN\">\n</Server>\n");
        write(order, "bin/catalina.sh", "JAVA_OPTS=\"-Ddubbo.protocol.port=20880 -Dweaver.framework.registrycenter.rpcport=20880 -Dweaver.deploy=private\"\n");

        HttpClient.doPostSecurityByIp("MIGRATION_SHUTDOWN_PORT", "e-monitor-robot-e10", "127.0.0.1", params("port", 9315, "catalina_path", order + "/conf/server.xml"), 120000, 5000);
        HttpClient.doPostSecurityByIp("MIGRATION_RPC_PORT", "e-monitor-robot-e10", "127.0.0.1", params("port", 2001, "catalina_path", order + "/bin/catalina.sh"), 120000, 5000);

        assertEquals("<Server port=\"9315\" shutdown=\"-1\">\n</Server>\n", read(order, "conf/server.xml"));
        assertEquals("JAVA_OPTS=\"-Ddubbo.protocol.port=2001 -Dweaver.framework.registrycenter.rpcport=2001 -Dweaver.deploy=private\"\n",
                read(order, "bin/catalina.sh"));
        assertEquals(0, JSON.parseObject(HttpClient.doPostSecurityByIp("MIGRATION_RPC_PORT", "e-monitor-robot-e10", "127.0.0.1",
                params("port", 2001, "catalina_path", base + "/no/catalina.sh"), 120000, 5000)).getIntValue("status"));
    }

    @Test
    void aPushedServicePackageIsUnpackedAndPointedHere() throws Exception {
        File install = new File(base, "install");
        File pkg = new File(base, "pkg");
        write(pkg, "order/bin/catalina.sh", "export JAVA_HOME=/old/jdk\nJAVA_OPTS=\"-Dns=oldns -Dhome=/opt/old/order/webapps "
                + "-Ddubbo.protocol.host=10.0.0.1 -Dweaver.escheduler.executor.ip=10.0.0.1 -Dnacos=10.0.0.5:8848\"\n");
        push(pkg, "order.zip", install);
        Object[] order = {"sourceFileName", "order.zip", "jdkPath", "/new/jdk", "sourceNameSpace", "oldns", "newNameSpace", "newns",
                "ip", "127.0.0.1", "lastPort", "8080", "nowPort", "8090", "lastIp", "10.0.0.1", "installPath", install.getPath(),
                "standAlone", false, "lastInstallPath", "/opt/old/order", "serverDirName", "order", "lastNginxUrl", "10.0.0.1:9090",
                "nowNginxUrl", "127.0.0.1:80", "lastNacosUrl", "10.0.0.5:8848", "nowNacosUrl", "127.0.0.1:8848"};

        assertEquals(1, call("migrationE10MicroServer", order).getIntValue("status"));
        assertEquals("export JAVA_HOME=/new/jdk\nJAVA_OPTS=\"-Dns=newns -Dhome=" + install + "/order/webapps "
                + "-Ddubbo.protocol.host=127.0.0.1 -Dweaver.escheduler.executor.ip=127.0.0.1 -Dnacos=127.0.0.1:8848\"\n", read(install, "order/bin/catalina.sh"));
        assertTrue(new File(install, "order/logs").isDirectory());

        // standalone: the nginx address instead of nacos's, a port-80 nginx by its ip alone
        write(pkg, "order/bin/catalina.sh", "JAVA_OPTS=\"-Daddr=http://10.0.0.1:9090/api -Dnacos=10.0.0.5:8848\"\n");
        push(pkg, "order.zip", install);
        order[19] = true;
        assertEquals(1, call("migrationE10MicroServer", order).getIntValue("status"));
        assertEquals("JAVA_OPTS=\"-Daddr=http://127.0.0.1/api -Dnacos=10.0.0.5:8848\"\n", read(install, "order/bin/catalina.sh"));

        // a new nginx on 8080 keeps its port
        write(pkg, "order/bin/catalina.sh", "JAVA_OPTS=\"-Daddr=http://10.0.0.1:9090/api\"\n");
        push(pkg, "order.zip", install);
        order[27] = "127.0.0.1:8080";
        assertEquals(1, call("migrationE10MicroServer", order).getIntValue("status"));
        assertEquals("JAVA_OPTS=\"-Daddr=http://127.0.0.1:8080/api\"\n", read(install, "order/bin/catalina.sh"));

        order[1] = "no-such.zip";
        assertEquals(0, call("migrationE10MicroServer", order).getIntValue("status"));
    }

    @Test
    void pushedFrontEndAndMongoDataAreUnpacked() throws Exception {
        File front = new File(base, "e10-front");
        new File(front, "nginx").mkdirs();
        File build = new File(base, "build");
        write(build, "index.html", "app");
        push(build, "e10-front.zip", front);

        assertEquals(1, call("e10frontBuildHandler", "ip", "127.0.0.1", "mergeNginxFront", "0",
                "sourceFileName", front + "/e10-front.zip", "installPath", front.getPath()).getIntValue("status"));
        assertEquals("app", read(front, "nginx/index.html"));
        assertEquals(0, call("e10frontBuildHandler", "ip", "127.0.0.1", "mergeNginxFront", "0",
                "sourceFileName", front + "/e10-front.zip", "installPath", base.getPath()).getIntValue("status"));

        File mongo = new File(base, "mongodb");
        File data = new File(base, "data");
        write(data, "db/collection.wt", "data");
        push(data, "mongodb.zip", mongo);
        assertEquals("mongodb数据处理完成", call("dockerMongoUnzip", "installPath", mongo.getPath()).getString("data"));
        assertEquals("data", read(mongo, "db/collection.wt"));
    }

    @Test
    void imLeveldbAndDatabaseAddressesAreRewritten() throws Exception {
        File im = new File(base, "weaver-im");
        write(im, "config/etc/weaver_ppchat_leveldb.xml", "<host>10.0.0.1</host>");
        write(im, "config/etc/weaver_dbproxy_mysql.yml", "url: 10.0.0.3:3306\n");
        write(im, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im.properties", "db=10.0.0.3:3306\n");
        File leveldb = new File(base, "weaver-im-leveldb");
        write(leveldb, "etc/ppchat1/cfg-slave.yml", "master: 10.0.0.2:6379\n");

        assertEquals(1, call("migrationEndHandlerLevelDb", "ip", "127.0.0.1", "installPath", im.getPath()).getIntValue("status"));
        assertEquals("<host>127.0.0.1</host>", read(im, "config/etc/weaver_ppchat_leveldb.xml"));

        JSONObject cfg = call("handlerLeveldbCfg", "ip", "127.0.0.1", "installPath", leveldb.getPath(),
                "ppchatCfgSlavePath1", leveldb + "/etc/ppchat1/cfg-slave.yml", "ppchatCfgSlavePath2", leveldb + "/etc/ppchat2/cfg-slave.yml",
                "graoupCfgSlavePath1", leveldb + "/etc/group1/cfg-slave.yml", "graoupCfgSlavePath2", leveldb + "/etc/group2/cfg-slave.yml");
        assertEquals("master: 127.0.0.1:6379\n", read(leveldb, "etc/ppchat1/cfg-slave.yml"));
        assertEquals(0, cfg.getIntValue("status"));
        assertTrue(cfg.getString("msg").contains("ppchat2"), cfg.getString("msg"));

        assertEquals(1, call("migrationHandlerWeaverImDbMsg", "sourceIp", "10.0.0.3", "lastPort", "3306", "nowPort", "3307", "targetIp", "127.0.0.1",
                "dbproxMysqlYmlPath", im + "/config/etc/weaver_dbproxy_mysql.yml",
                "weaverProperties", im + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im.properties").getIntValue("status"));
        assertEquals("url: 127.0.0.1:3307\n", read(im, "config/etc/weaver_dbproxy_mysql.yml"));
        assertEquals("db=127.0.0.1:3307\n", read(im, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im.properties"));
    }

    @Test
    void aServicesConfigIsBackedUpForTheMonitorToPull() throws Exception {
        File order = new File(base, "order");
        write(order, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver.properties", "db=10.0.0.3\n");

        JSONObject answer = call("bakupReplaceConfig", "installPath", order.getPath(), "serverName", "order", "dataStr", "20261217190000");
        File pulled = new File(base, "pulled/order.zip");
        assertTrue(HttpClient.postDownLoadSecurity("127.0.0.1", answer.getString("data"), pulled.getPath(), 5000, 60000));
        ZipUtil.unpack(pulled, pulled.getParentFile());
        assertEquals("db=10.0.0.3\n", read(pulled.getParentFile(), "order/weaver.properties"));

        assertEquals(0, call("bakupReplaceConfig", "installPath", base.getPath(), "serverName", "order", "dataStr", "20261217190000").getIntValue("status"));
    }

    @Test
    void nacosAuthIsTurnedOffAndAnAroundServiceUninstalled() throws Exception {
        File nacos = new File(base, "nacos");
        write(nacos, "conf/application.properties", "nacos.core.auth.enabled=true\nserver.port=8848\n");
        assertEquals(1, call("closeNacosAuthByMigration", "appProFilePath", nacos + "/conf/application.properties").getIntValue("status"));
        String properties = read(nacos, "conf/application.properties");
        assertTrue(properties.contains("nacos.core.auth.enabled=false") && properties.contains("nacos.core.auth.caching.enabled=false")
                && properties.contains("server.port=8848"), properties);

        File redis = new File(base, "redis");
        write(redis, "uninstall_redis.sh", "touch " + redis + "/uninstalled\n");
        call("unInstallAround", "uninstallShell", "sh  " + redis + "/uninstall_redis.sh");
        assertTrue(new File(redis, "uninstalled").isFile());
    }

    // fault: a call waits for the read timeout given first, not for the connect timeout given second
    @Test
    void aCallWaitsForTheReadTimeoutGivenFirst() {
        JSONObject answer = JSON.parseObject(HttpClient.doPostSecurity("execCommand", "e-monitor-robot-server", "127.0.0.1",
                params("command", "sleep 1; echo done"), 10000, 300));
        assertEquals("done\n", answer.getString("data"));
    }
}
