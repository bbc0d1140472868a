package weaver.monitor.rule.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;
import cn.hutool.http.HttpUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.nacos.NacosStandIn;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;

/**
 * The service backup rule, run as the scheduler runs it, into a folder of this machine.
 */
class EcologyBackupRuleTest extends MonitorTestBase {

    private File bakupPath;

    /**
     * A backup rule pointing at a new folder of this machine, the switch in that status, and the
     * backup settings file with that content.
     */
    private void backupTo(String status, String settings) throws Exception {
        bakupPath = Files.createTempDirectory("bak").toFile();
        jdbcTemplate.update("merge into system_bakup_switch(id, status) key(id) values(1, ?)", status);
        jdbcTemplate.update("merge into system_bakup_rule(id, machine_id, bakup_path) key(id) values(1, ?, ?)",
                machineFor("127.0.0.1"), bakupPath.getPath());
        new File(ConfigPath.ECOLOGY_BACKUP_PATH).getParentFile().mkdirs();
        Files.write(new File(ConfigPath.ECOLOGY_BACKUP_PATH).toPath(), settings.getBytes(StandardCharsets.UTF_8));
    }

    private void runRule() {
        ruleScheduler.getRule(EcologyBackupRule.class.getName()).process();
    }

    private static List<String> entries(File zip) throws Exception {
        try (ZipFile zipFile = new ZipFile(zip)) {
            return zipFile.stream().map(entry -> entry.getName()).collect(Collectors.toList());
        }
    }

    @AfterEach
    void switchOff() {
        jdbcTemplate.update("delete from system_bakup_switch");
        jdbcTemplate.update("delete from server_info where id = 's-bak'");
    }

    @Test
    void backsUpTheNacosConfigAndEveryServiceFolderWithinTheSpaceLimit() throws Exception {
        HttpServer nacos = NacosStandIn.start(0);
        String nacosAddr = "127.0.0.1:" + nacos.getAddress().getPort();
        System.setProperty("nacos.addr", nacosAddr);
        Map<String, Object> config = new HashMap<>();
        config.put("dataId", "weaver-app.yml");
        config.put("group", "DEFAULT_GROUP");
        config.put("content", "server.port: 8080");
        HttpUtil.post("http://" + nacosAddr + "/nacos/v1/cs/configs", config);

        File serverDir = Files.createTempDirectory("weaver-app").toFile();
        new File(serverDir, "logs").mkdirs();
        Files.write(new File(serverDir, "logs/app.log").toPath(), "log".getBytes());
        Files.write(new File(serverDir, "app.properties").toPath(), "port=8080".getBytes());
        registerServer("s-bak", machineFor("127.0.0.1"), "weaver-app", "ecology", serverDir.getPath(), 1);
        backupTo("1", "maxOccupiedSpace = 1\n");
        File serviceBak = new File(bakupPath, "weaver-app");
        serviceBak.mkdirs();
        // the oldest batch fills the whole 1 GB, the next one is small
        try (RandomAccessFile oldest = new RandomAccessFile(new File(serviceBak, "weaver-app_202001010000.zip"), "rw")) {
            oldest.setLength(1L << 30);
        }
        Files.write(new File(serviceBak, "weaver-app_202101010000.zip").toPath(), "old".getBytes());
        try {
            runRule();
        } finally {
            nacos.stop(0);
        }

        String stamp = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "lastBackupTime");
        assertTrue(stamp.startsWith(DateUtil.today()), stamp);
        String[] archives = serviceBak.list();
        Arrays.sort(archives);
        assertEquals(2, archives.length, String.join(",", archives));
        assertEquals("weaver-app_202101010000.zip", archives[0]);
        assertEquals(List.of("app.properties"), entries(new File(serviceBak, archives[1])));
        File[] configs = new File(bakupPath, "config").listFiles();
        assertEquals(1, configs.length);
        assertEquals(List.of("weaver-app.yml"), entries(configs[0]));
        assertArrayEquals(new String[]{"config", "weaver-app"}, Arrays.stream(bakupPath.list()).sorted().toArray());
        assertEquals(1, count("select count(*) from system_bakup_process where file_name = ? and process = '100'", archives[1]));
        assertEquals(1, count("select count(*) from system_bakup_process where file_name = ? and process = '100'", configs[0].getName()));
    }

    @Test
    void withTheSwitchOffNothingIsBackedUp() throws Exception {
        int rows = count("select count(*) from system_bakup_process");
        backupTo("0", "");
        runRule();
        assertEquals(0, bakupPath.list().length);
        assertEquals(rows, count("select count(*) from system_bakup_process"));
    }

    @Test
    void noBackupIsDueAgainOnTheDayOfTheLastOne() throws Exception {
        int rows = count("select count(*) from system_bakup_process");
        backupTo("1", "lastBackupTime = " + DateUtil.formatDateTime(new Date()) + "\n");
        runRule();
        assertEquals(0, bakupPath.list().length);
        assertEquals(rows, count("select count(*) from system_bakup_process"));
    }
}
