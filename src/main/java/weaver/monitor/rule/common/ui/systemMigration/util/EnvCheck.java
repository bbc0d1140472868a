package weaver.monitor.rule.common.ui.systemMigration.util;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The checks before and during a whole-system migration, and the settings that steer it
 * (manualEnv.properties in the monitor's extra config folder).
 */
public class EnvCheck {

    /**
     * The monitor's home, with a separator at the end.
     */
    public static String emonitorRootPath = RuntimeUtil.getMonitorPath() + File.separator;

    /**
     * The around services that an install folder must not hold yet.
     */
    private static final String[] AROUND_SERVERS = {"nginx", "redis", "rabbitmq", "elasticsearch", "nacos", "mongodb", "zookeeper"};

    private static final long MIN_INSTALL_FREE_MB = 40L * 1024;

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static String manualEnv(String key) {
        return PropUtil.getProperties(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties", key);
    }

    private static List<MachineInfo> robotMachines() {
        List<MachineInfo> machines = new ArrayList<>();
        for (MachineInfo machineInfo : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            if (!MachineInfoManager.getInstance().isMasterMonitor_ByIp(machineInfo.getIp())) {
                machines.add(machineInfo);
            }
        }
        return machines;
    }

    /**
     * Whether the robot of every other enabled machine answers.
     */
    public static boolean checkRobotStatus() {
        for (MachineInfo machineInfo : robotMachines()) {
            try {
                String reply = HttpClient.doPostSecurity("checkRobotStatus", "e-monitor-robot-e10", machineInfo.getIp(), new HashMap<>(), 5000, 5000);
                if (JSON.parseObject(reply).getIntValue("status") != 1) {
                    SystemMigrationLogger.info("代理节点不可用:" + machineInfo.getIp() + " " + reply);
                    return false;
                }
            } catch (RuntimeException e) {
                SystemMigrationLogger.info("代理节点不可用:" + machineInfo.getIp() + " " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * The namespace of the old environment (manualEnv.properties nameSpace).
     */
    public static String getManualEnvNameSpace() {
        return manualEnv("nameSpace");
    }

    /**
     * The namespace of this installation (nameSpace of the installation's settings).
     */
    public static String getParamConfigNameSpace() {
        return PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nameSpace");
    }

    /**
     * Whether the migration goes on when an around service fails to install
     * (manualEnv.properties continueWhenAroundFaild=true).
     */
    public static boolean continueWhenAroundFaildFlag() {
        return "true".equals(manualEnv("continueWhenAroundFaild"));
    }

    /**
     * Whether the Nacos database is not compared with the connections (manualEnv.properties
     * dontCheckNacosDB=true).
     */
    public static boolean dontCheckNacosDB() {
        return "true".equals(manualEnv("dontCheckNacosDB"));
    }

    /**
     * Whether the new database address is taken without trying it (manualEnv.properties
     * checkEnvSwitch=true).
     */
    public static boolean checkEnvSwitch() {
        return "true".equals(manualEnv("checkEnvSwitch"));
    }

    /**
     * "success" when the install folder on the machine holds no around service yet, otherwise
     * why not.
     */
    public static String checkAroudClear(String installPath, String machineId) {
        List<String> names = RemoteFileUtil.fileList(installPath, machineId);
        if (names == null) {
            return "success";
        }
        for (String around : AROUND_SERVERS) {
            if (names.contains(around)) {
                return "安装目录" + installPath + "下已存在" + around + "，请清理后再迁移";
            }
        }
        return "success";
    }

    /**
     * "success" when the disk of the install folder on the machine has 40G free, otherwise why
     * not.
     */
    public static String checkInstallPathDiskSpace(String installPath, String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            return "未找到机器" + machineId;
        }
        long freeMb = RemoteFileUtil.getDiskSpaceByIp(machineInfo.getIp(), existingPath(installPath, machineInfo.getIp()));
        if (freeMb < MIN_INSTALL_FREE_MB) {
            return machineInfo.getIp() + "安装目录" + installPath + "可用磁盘不足40G";
        }
        return "success";
    }

    private static String existingPath(String path, String ip) {
        if (!MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            return path;
        }
        File file = new File(path).getAbsoluteFile();
        while (!file.exists() && file.getParentFile() != null) {
            file = file.getParentFile();
        }
        return file.getPath();
    }

    /**
     * The hosts of the enabled database connections.
     */
    public static List<String> getConnectionDbIp() {
        return jdbcTemplate().queryForList("select distinct ip from connection_db where enable = 1", String.class);
    }

    /**
     * The enabled database connection of E10 (ip, port), none when there is none.
     */
    public static Map<String, String> queryE10DbInfo() {
        Map<String, String> info = new HashMap<>();
        List<Map<String, Object>> rows = jdbcTemplate().queryForList("select ip, port from connection_db where enable = 1");
        if (!rows.isEmpty()) {
            info.put("ip", String.valueOf(rows.get(0).get("ip")));
            info.put("port", String.valueOf(rows.get(0).get("port")));
        }
        return info;
    }

    /**
     * Whether the disk of every machine of the servers has the free space (GB); the monitor's
     * own machine needs twice as much, for the pack.
     */
    public static boolean checkAllServerInfo(double minFreeGB, List<ServerInfo> infoList) {
        Set<String> checked = new HashSet<>();
        for (ServerInfo info : infoList) {
            MachineInfo machineInfo = info.getMachineInfo();
            if (machineInfo == null || !checked.add(machineInfo.getIp())) {
                continue;
            }
            boolean master = MachineInfoManager.getInstance().isMasterMonitor_ByIp(machineInfo.getIp());
            String path = master ? emonitorRootPath : info.getServerDir();
            double freeGb = RemoteFileUtil.getDiskSpaceByIp(machineInfo.getIp(), existingPath(path, machineInfo.getIp())) / 1024.0;
            double need = master ? minFreeGB * 2 : minFreeGB;
            if (freeGb < need) {
                SystemMigrationLogger.info(machineInfo.getIp() + "可用磁盘" + freeGb + "G,不足" + need + "G");
                return false;
            }
        }
        return true;
    }

    /**
     * Whether every E10 micro service has its database (db_id).
     */
    public static boolean checkServerMachineDbId() {
        Integer missing = jdbcTemplate().queryForObject("select count(1) from server_machine where deleted = 0 and "
                + "server_type = 'E10_MICRO' and (db_id is null or db_id = '')", Integer.class);
        return missing == null || missing == 0;
    }

    /**
     * Gives the E10 micro services without a database the one enabled database connection; false
     * when there is not exactly one.
     */
    public static boolean fixServerMachineDbid() {
        List<String> ids = jdbcTemplate().queryForList("select id from connection_db where enable = 1", String.class);
        if (ids.size() != 1) {
            SystemMigrationLogger.info("connection_db中启用的数据库不是一个,无法修复db_id:" + ids);
            return false;
        }
        jdbcTemplate().update("update server_machine set db_id = ? where deleted = 0 and server_type = 'E10_MICRO' "
                + "and (db_id is null or db_id = '')", ids.get(0));
        return true;
    }

    /**
     * Removes what the last pack left: its service rows and its folder.
     */
    public static void clearLastMigrationRecord() {
        jdbcTemplate().update("delete from migration_server_message");
        FileUtil.del(emonitorRootPath + "migration");
    }
}
