package weaver.monitor.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * The robot's answers to the upgrade's checks of a machine, called as the monitor calls them.
 */
class RobotUpgradeCheckActionsTest extends MonitorTestBase {

    @BeforeEach
    void robot() throws Exception {
        startRobot();
        await(() -> count("select count(*) from monitoragent where ip = '127.0.0.1'") == 1);
    }

    private static JSONObject call(String action, Object... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return JSON.parseObject(HttpClient.doPostSecurity(action, "e-monitor-robot-upgrade", "127.0.0.1", map, 5000, 5000));
    }

    @Test
    void checkRobotStatusNamesTheUploadFolder() {
        JSONObject answer = call("checkRobotStatus");
        assertEquals(1, answer.getIntValue("status"));
        assertEquals(robotHome.getAbsolutePath() + "/versionUpgrade/uploadPackage/", answer.getString("uploadPackagePath"));
    }

    @Test
    void getFreeDiskSpaceMeasuresThePathAndTheRobotsFolder() {
        JSONObject answer = call("getFreeDiskSpace", "path", "/");
        assertTrue(answer.getDoubleValue("freeDiskSpace") > 0, answer.toJSONString());
        assertEquals(robotHome.getAbsolutePath(), answer.getString("path_emonitor"));
        assertTrue(answer.getDoubleValue("freeDiskSpace_emonitor") > 0);
    }

    @Test
    void checkPgExsitTellsWhetherThePackageIsAlreadyThere() throws Exception {
        assertEquals("0", call("checkPgExsit", "pgFileName", "pg-1.zip").getString("pgExsit"));
        File pg = new File(robotHome, "versionUpgrade/uploadPackage/pg-1.zip");
        pg.getParentFile().mkdirs();
        pg.createNewFile();
        try {
            assertEquals("1", call("checkPgExsit", "pgFileName", "pg-1.zip").getString("pgExsit"));
        } finally {
            pg.delete();
        }
    }

    @Test
    void compressAndFillVersionInfoKeepsTheNewestVersionOfTheUpgradedServices() throws Exception {
        File server = Files.createTempDirectory("svc").toFile();
        File version = new File(server, "version");
        version.mkdirs();
        for (String name : new String[]{"version_svc-a_1.0.0.properties", "version_svc-a_1.2.0.properties", "version_svc-b_2.0.0.properties"}) {
            new File(version, name).createNewFile();
        }
        JSONObject upServerInfo = new JSONObject();
        upServerInfo.put("serverName", "svc");
        upServerInfo.put("installPath", server.getAbsolutePath());

        JSONObject answer = call("compressAndFillVersionInfo4OneServer", "taskId", "t1", "serverId", "s1", "upServerInfo", upServerInfo, "serviceInclude", "svc-a");

        assertEquals("{\"svc-a\":\"1.2.0\"}", answer.getJSONObject("versionMap").toJSONString());
        assertEquals(Arrays.asList("version_svc-a_1.2.0.properties"), Arrays.asList(version.list((d, n) -> n.startsWith("version_"))));
        File[] his = version.listFiles((d, n) -> n.startsWith("hisVersion_") && n.endsWith("_" + server.getName() + "_t1.json"));
        assertEquals(1, his.length);
        assertEquals(new HashSet<>(Arrays.asList("version_svc-a_1.0.0.properties", "version_svc-b_2.0.0.properties")),
                new HashSet<>(Files.readAllLines(his[0].toPath())));
        assertTrue(new File(robotHome, "versionUpgrade/versionInfoHis/" + his[0].getName()).isFile());
    }
}
