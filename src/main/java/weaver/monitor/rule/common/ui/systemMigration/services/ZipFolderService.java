package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.springframework.jdbc.core.JdbcTemplate;
import org.zeroturnaround.zip.ZipUtil;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Packs the whole system for a migration into the migration folder: one zip per E10 service,
 * the MongoDB and Zookeeper folders, the Nacos configs, the db_id of each service and a row per
 * service in migration_server_message, under a new uuid (uuidFile.txt).
 */
public class ZipFolderService {

    /**
     * The migration folder.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath + "migration";

    /**
     * How the services register (a file holding the mode).
     */
    public static String REGISTER_MODE = MIGRATION_DIR + File.separator + "registerMode.txt";

    /**
     * The backups made when the database address changes.
     */
    public static String BAK_DB_IP_BAK = EnvCheck.emonitorRootPath + "bakDbIp";

    /**
     * The db_id of each packed service, by service name (JSON).
     */
    public static String SERVERNAME_DBID_MAP = MIGRATION_DIR + File.separator + "serverNameDbIdMap.json";

    /**
     * The services of the running pack still to pack.
     */
    public static CountDownLatch latch = null;

    private static Set<String> alreadyPackServers = new HashSet<>();

    private MigrationWsUtil wsUtil;

    public ZipFolderService() {
    }

    public ZipFolderService(MigrationWsUtil wsUtil) {
        this.wsUtil = wsUtil;
    }

    /**
     * Records a service as packed, so a resumed pack leaves it; "0000" forgets them all.
     */
    public static synchronized void addAlreadyPackServer(String serverName) {
        if ("0000".equals(serverName)) {
            alreadyPackServers = new HashSet<>();
        } else {
            alreadyPackServers.add(serverName);
        }
    }

    private void showMsg(String msg, int type) {
        SystemMigrationLogger.info(msg);
        if (wsUtil != null) {
            wsUtil.sendWsMessage(msg, type);
        }
    }

    /**
     * Packs every E10 service and the e10-front, then the MongoDB and Zookeeper folders and the
     * Nacos configs; with restore, goes on with the last pack and leaves the services it packed
     * already. No pack is running once it returns.
     */
    public void startAllSystemServiceByIp(boolean restore) {
        try {
            pack(restore);
        } finally {
            MigrationWsUtil.isPackageing = false;
        }
    }

    private void pack(boolean restore) {
        MigrationServerMpper mapper = new MigrationServerMpper();
        String uuid = restore ? ZookeeperService.readFileToString(MIGRATION_DIR + File.separator + "uuidFile.txt") : null;
        String taskId = restore ? mapper.getTaskId() : null;
        if (uuid == null || uuid.isEmpty() || taskId == null) {
            uuid = UUID.randomUUID().toString();
            taskId = UUID.randomUUID().toString();
            addAlreadyPackServer("0000");
        }
        String packDir = MIGRATION_DIR + File.separator + uuid;
        new File(packDir).mkdirs();
        writeFile(MIGRATION_DIR + File.separator + "uuidFile.txt", uuid);
        List<ServerInfo> servers = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (ServerInfo info : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (("E10_MICRO".equals(info.getServertype()) || "e10-front".equals(info.getServerName())) && names.add(info.getServerName())) {
                servers.add(info);
            }
        }
        latch = new CountDownLatch(servers.size());
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for (ServerInfo info : servers) {
            String serverName = info.getServerName();
            if (!alreadyPackServers.contains(serverName)) {
                showMsg("开始打包" + serverName, 0);
                String sourceFileName = serverName + ".zip";
                if (!packServer(info, packDir + File.separator + sourceFileName, true)) {
                    showMsg("打包" + serverName + "失败，停止迁移打包", 1);
                    return;
                }
                List<String> dbIds = jdbcTemplate.queryForList("select db_id from server_machine where server_name = ? and deleted = 0 "
                        + "and db_id is not null", String.class, serverName);
                jdbcTemplate.update("insert into migration_server_message (taskId, migrationUuid, serverName, sourceFileName, lastIp, lastPort, "
                                + "xmx, lastInstallPath, lastMachineId, dbId, deleted) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", taskId, uuid,
                        serverName, sourceFileName, info.getMachineInfo().getIp(), info.getServerport(), info.getXmx(), info.getInstallPath(),
                        info.getMachineId(), dbIds.isEmpty() ? null : dbIds.get(0));
                addAlreadyPackServer(serverName);
            }
            latch.countDown();
        }
        for (String around : new String[]{"mongodb", "zookeeper"}) {
            if (!packAround(around, packDir + File.separator + around + ".zip")) {
                showMsg("打包" + around + "数据失败，停止迁移打包", 1);
                return;
            }
        }
        if (!packNacos(uuid, packDir)) {
            showMsg("打包nacos配置失败，停止迁移打包", 1);
            return;
        }
        Map<String, Object> dbIdMap = new HashMap<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList("select server_name, db_id from server_machine where deleted = 0 and db_id is not null")) {
            dbIdMap.put((String) row.get("server_name"), row.get("db_id"));
        }
        writeFile(SERVERNAME_DBID_MAP, JSON.toJSONString(dbIdMap));
        showMsg("迁移打包完成:" + packDir, 2);
    }

    /**
     * Zips the service's folder into the file (withFolder: under the folder's own name, as the
     * install unpacks a service into the folder above it): here on the monitor's machine, else by
     * the robot of its machine (serviceCompression, into &lt;robot home&gt;/migration there) and a
     * download.
     */
    private boolean packServer(ServerInfo info, String zipPath, boolean withFolder) {
        try {
            MachineInfo machineInfo = info.getMachineInfo();
            File folder = new File(info.getInstallPath()).getAbsoluteFile();
            if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(machineInfo.getIp())) {
                zipForMigration(folder.getPath(), zipPath, withFolder ? folder.getParent() : folder.getPath());
                return new File(zipPath).isFile();
            }
            Map<String, Object> params = new HashMap<>();
            params.put("serverDir", info.getInstallPath());
            params.put("serverName", new File(zipPath).getName());
            params.put("realBakPath", machineInfo.getMonitorDir() + File.separator + "migration");
            String reply = HttpClient.doPostSecurity("serviceCompression", "e-monitor-robot-server", machineInfo.getIp(), params, 21600000, 15000);
            JSONObject json = JSON.parseObject(reply);
            if (json.getIntValue("status") != 1 || "fileNotExists".equals(json.getString("data"))) {
                SystemMigrationLogger.info("代理节点打包" + info.getServerName() + "失败:" + reply);
                return false;
            }
            if (!HttpClient.postDownLoadSecurity(machineInfo.getIp(), json.getString("data"), zipPath, 15000, 21600000)) {
                return false;
            }
            if (withFolder) {
                // the robot zips the folder's content: put it under the folder's name
                File temp = new File(zipPath + ".dir");
                ZipUtil.unpack(new File(zipPath), new File(temp, folder.getName()));
                zipForMigration(new File(temp, folder.getName()).getPath(), zipPath, temp.getPath());
                org.apache.commons.io.FileUtils.deleteQuietly(temp);
            }
            return true;
        } catch (RuntimeException e) {
            SystemMigrationLogger.info("打包" + info.getServerName() + "异常:" + e);
            return false;
        }
    }

    /**
     * Zips the folder of the around service of that name into the file, when the system has one.
     */
    private boolean packAround(String serverName, String zipPath) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        return servers.isEmpty() || packServer(servers.get(0), zipPath, false);
    }

    /**
     * The Nacos configs into &lt;pack&gt;/nacosData: from the Nacos server, or with a standalone
     * Nacos from the config folder of each E10 service (nacosData_&lt;name&gt; for any but E10).
     */
    private boolean packNacos(String uuid, String packDir) {
        if (!NacosService.isStandAlone()) {
            List<ServerInfo> nacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
            if (nacos.isEmpty()) {
                return false;
            }
            String url = "http://" + nacos.get(0).getMachineInfo().getIp() + ":" + nacos.get(0).getServerport();
            new File(packDir, "nacosData").mkdirs();
            return NacosBakProperties.DownloadNacosData(url, packDir + File.separator + "nacosData");
        }
        for (ServerInfo info : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO")) {
            String dir = packDir + File.separator + ("E10".equals(info.getServerName()) ? "nacosData" : "nacosData_" + info.getServerName());
            if (!new File(dir).exists() && !standAloneNacosBak(uuid, info, dir)) {
                org.apache.commons.io.FileUtils.deleteQuietly(new File(dir));
                return false;
            }
        }
        return true;
    }

    /**
     * Zips the folder into the file, each entry named by its path from the base folder.
     */
    public void zipForMigration(String srcDir, String zipPath, String baseDir) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path src = Paths.get(srcDir).toAbsolutePath().normalize();
        String prefix = base.equals(src) ? "" : base.relativize(src).toString().replace(File.separatorChar, '/') + "/";
        new File(zipPath).getAbsoluteFile().getParentFile().mkdirs();
        ZipUtil.pack(src.toFile(), new File(zipPath), name -> prefix + name);
    }

    /**
     * Copies the files of the service's config centre (for intunifyauth-backserver its classes
     * folder) into the folder: here on the monitor's machine, else through the robot of its
     * machine (bakupReplaceConfig answers a zip holding &lt;serverName&gt;/&lt;files&gt;).
     */
    public boolean standAloneNacosBak(String migrationUuid, ServerInfo info, String nacosDataDir) {
        String classes = info.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF"
                + File.separator + "classes";
        String configDir = info.getServerName().contains("intunifyauth-backserver") ? classes
                : classes + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
        File target = new File(nacosDataDir);
        target.mkdirs();
        String ip = info.getMachineInfo().getIp();
        try {
            if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
                copyFiles(new File(configDir), target);
                return true;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("installPath", info.getInstallPath());
            params.put("serverName", info.getServerName());
            params.put("dataStr", migrationUuid);
            String reply = HttpClient.doPostSecurity("bakupReplaceConfig", "e-monitor-robot-e10", ip, params, 21600000, 15000);
            String zip = nacosDataDir + ".zip";
            if (!HttpClient.postDownLoadSecurity(ip, JSON.parseObject(reply).getString("data"), zip, 15000, 21600000)) {
                return false;
            }
            File unpacked = new File(nacosDataDir + "_unpack");
            ZipUtils.unpack(new File(zip), unpacked);
            copyFiles(new File(unpacked, info.getServerName()), target);
            cn.hutool.core.io.FileUtil.del(unpacked);
            new File(zip).delete();
            return true;
        } catch (RuntimeException | IOException e) {
            SystemMigrationLogger.info("打包" + info.getServerName() + "的nacos配置失败:" + e);
            return false;
        }
    }

    /**
     * The files (not the folders) of a folder into another.
     */
    private static void copyFiles(File from, File to) throws IOException {
        File[] files = from.listFiles(File::isFile);
        if (files == null) {
            throw new IOException("no folder " + from);
        }
        for (File file : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Starts the server with its own start script.
     */
    public boolean startServer(ServerInfo info) {
        return ServerAction.getInstance().startServer(info);
    }

    private static void writeFile(String path, String content) {
        try {
            File file = new File(path);
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
