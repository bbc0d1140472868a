package weaver.monitor.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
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

    private static JSONObject call(String action, String... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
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
}
