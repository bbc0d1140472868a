package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.ZipUtils;

/**
 * The MongoDB data of a migration pack.
 */
public class MongodbService {

    /**
     * Puts the packed MongoDB data (&lt;pack&gt;/mongodb.zip) into the folder of the new MongoDB;
     * false when there is none of either.
     */
    public static boolean importMongoDbData(String migrationUuid) {
        boolean flag = importPackedData(migrationUuid, "mongodb");
        SystemMigrationLogger.info("mongodb数据导入结果:" + flag);
        return flag;
    }

    /**
     * Unpacks &lt;pack&gt;/&lt;serverName&gt;.zip into the install folder of the around service of
     * that name: here on the monitor's machine, through the robot on another.
     */
    static boolean importPackedData(String migrationUuid, String serverName) {
        File zip = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + serverName + ".zip");
        if (!zip.isFile()) {
            SystemMigrationLogger.info("迁移包中没有" + zip.getName());
            return false;
        }
        Map<String, Object> server = ServerMachineManager.getInstance().getByServerName(serverName);
        if (server == null) {
            SystemMigrationLogger.info("当前环境没有" + serverName);
            return false;
        }
        String installPath = (String) server.get("installPath");
        String ip = (String) server.get("ip");
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            ZipUtils.unpack(zip, new File(installPath));
            return true;
        }
        String reply = HttpClient.postUpdateSecurity(ip, true, installPath, Collections.singletonList(zip.getAbsolutePath()));
        return JSON.parseObject(reply).getIntValue("status") == 1;
    }
}
