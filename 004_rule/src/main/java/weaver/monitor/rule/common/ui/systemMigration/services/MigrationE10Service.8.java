package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.FileUtil;

// Rewrites the IM configuration and LevelDB settings for a migration and pushes the results to nodes.
// Members used here but declared elsewhere in the class:
//   public static Map<String, Map<String, String>> getAroundInstallMsg()
//   public static Map<String, Map<String, String>> getAroundInstallMsgMigration()
//   public boolean tarnsportFileToRobotIM(String migrationUUid, String ip)
//   public static String getLeveldbMsg(String migrationUUid, MigrationDistributeEntity entityNow)
//   public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr)
//   public static String getLastLevelDbIp()
public class MigrationE10Service {

    private MigrationWsUtil wsUtil = null;

    public void updateImConfigTxt(String migrationUuid, String sourceStr, String targetStr) {
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt";
        File file = new File(imConfigPath);
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        // With no weaver-im server registered nothing is changed. A missing imConfig.txt is also
        // skipped, without a log entry.
        if (null != infoList && infoList.size() >= 1) {
            boolean portFlag = sourceStr.contains(":");
            if (file.exists() && file.isFile()) {
                try {
                    boolean flagReplace = replaceFileStr(file.getAbsolutePath(), sourceStr, targetStr);
                    if (portFlag && sourceStr.split(":").length > 1 && targetStr.contains(":") && targetStr.split(":").length > 1) {
                        String dbIp = sourceStr.split(":")[0];
                        String nowDbIp = targetStr.split(":")[0];
                        String nowPort = targetStr.split(":")[1];
                        String dbPort = sourceStr.split(":")[1];
                        replaceFileStr(file.getAbsolutePath(), dbIp, nowDbIp);
                        replaceFileStr(file.getAbsolutePath(), dbPort, nowPort);
                    }
                    SystemMigrationLogger.info("替换Imconfig.txt中的：" + sourceStr + "为：" + targetStr + "//是否成功:" + flagReplace);
                    // Distribution depends only on the whole-string replacement; the results of
                    // the separate host and port replacements are ignored.
                    if (flagReplace) {
                        for (ServerInfo serverInfo : infoList) {
                            boolean flag = false;
                            // The node with this fixed machine id gets local copies through
                            // tarnsportFileToMasterIM; every other weaver-im node is sent the file
                            // through tarnsportFileToRobotIM.
                            if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                                flag = tarnsportFileToMasterIM(migrationUuid);
                            } else {
                                flag = tarnsportFileToRobotIM(migrationUuid, serverInfo.getMachineInfo().getIp());
                            }
                            SystemMigrationLogger.info("将处理好的imConfig.txt分发到对应节点是否完成:" + flag);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("处理imConfig.txt替换curl中的字符串：抛出异常" + e.toString());
                }
            }
        } else {
            SystemMigrationLogger.info("获取不到迁移后的weaver_im服务信息,不需要进行imConfig.txt操作");
        }
    }

    /**
     * Copies imConfig.txt into both package/weaver-im-install/config and app/importantConfig,
     * creating the folders if needed. Returns true only if fileConfig.properties also exists, and
     * imConfig.txt is copied even when false is returned. Copy results are only logged.
     */
    public boolean tarnsportFileToMasterIM(String migrationUUid) {
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
        String fileConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "fileConfig.properties";
        if (new File(imConfigPath).exists()) {
            String targetImconfigPath = EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt";
            File imConfigDir1 = new File(EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config");
            if (!imConfigDir1.exists()) {
                imConfigDir1.mkdirs();
            }
            String targetImconfigPath2 = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            File imConfigDir2 = new File(EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig");
            if (!imConfigDir2.exists()) {
                imConfigDir2.mkdirs();
            }
            String targetFileConfigPath = EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties";
            String targetFileConfigPath2 = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties";
            SystemMigrationLogger.info("拷贝文件targetImconfigPath:" + FileUtil.copyFileUsingFileChannels(imConfigPath, targetImconfigPath));
            SystemMigrationLogger.info("拷贝文件targetImconfigPath2:" + FileUtil.copyFileUsingFileChannels(imConfigPath, targetImconfigPath2));
            if (new File(fileConfigPath).exists()) {
                SystemMigrationLogger.info("拷贝文件targetFileConfigPath:" + FileUtil.copyFileUsingFileChannels(fileConfigPath, targetFileConfigPath));
                SystemMigrationLogger.info("拷贝文件targetFileConfigPath2:" + FileUtil.copyFileUsingFileChannels(fileConfigPath, targetFileConfigPath2));
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites the migrated imConfig.txt in this order: nginx, redis, rabbitmq, mongodb, nacos,
     * leveldb. Returns true only when the leveldb step runs, even if the earlier replacements
     * succeeded.
     */
    public boolean modifyImConfig(String migrationUUid, MigrationDistributeEntity entity) {
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
        File file = new File(imConfigPath);
        if (file.exists() && file.isFile()) {
            // Exceptions in the nginx step leave the method. The redis, rabbitmq, mongodb and
            // nacos steps each catch, log and continue.
            Map<String, Map<String, String>> map = getAroundInstallMsg();
            Map<String, String> nginxMap = map.get("nginx");
            String nowNginxIp = nginxMap.get("ip");
            String nowPort = nginxMap.get("port");
            Map<String, Map<String, String>> lastMap = getAroundInstallMsgMigration();
            Map<String, String> lastNginxMap = lastMap.get("nginx");
            String lastNginxIp = lastNginxMap.get("ip");
            String lastPort = lastNginxMap.get("port");
            SystemMigrationLogger.info("imConfig中前端地址修复:lastNginx:" + lastNginxIp + "//now:" + nowNginxIp);
            // A port is kept in the match only when it is non-empty and does not contain "80"
            // anywhere, so "8080" is handled like no port. If the old port is kept but the new one
            // is not, "ip:port" is replaced by the bare new host.
            if (null != lastPort && lastPort.length() > 0 && !lastPort.contains("80")) {
                if (null != nowPort && nowPort.length() > 0 && !nowPort.contains("80")) {
                    replaceFileStr(imConfigPath, lastNginxIp + ":" + lastPort, nowNginxIp + ":" + nowPort);
                } else {
                    replaceFileStr(imConfigPath, lastNginxIp + ":" + lastPort, nowNginxIp);
                }
            } else {
                replaceFileStr(imConfigPath, lastNginxIp, nowNginxIp);
            }
            try {
                Map<String, String> redisMap = map.get("redis");
                String nowIpPort = redisMap.get("ip") + ":" + redisMap.get("port");
                Map<String, String> lastRedisMap = lastMap.get("redis");
                String lastIpPort = lastRedisMap.get("ip") + ":" + lastRedisMap.get("port");
                boolean flag = replaceFileStr(imConfigPath, lastIpPort, nowIpPort);
                SystemMigrationLogger.info("imConfig中redis地址修复:nowIpPort:" + nowIpPort + "//lastIpPort:" + lastIpPort + "///flag:" + flag);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("修改imconfig.txt中的redis地址异常:" + e.toString());
            }
            try {
                Map<String, String> mongoMap = map.get("rabbitmq");
                // The key prefix limits the swap to this setting. Replacing the bare address would
                // also rewrite every other setting that shares it.
                String nowMongoIp = "RABBITMQHOST=" + mongoMap.get("ip");
                Map<String, String> lastMongoMap = lastMap.get("rabbitmq");
                String lastMongoIp = "RABBITMQHOST=" + lastMongoMap.get("ip");
                boolean flag = replaceFileStr(imConfigPath, lastMongoIp, nowMongoIp);
                SystemMigrationLogger.info("imConfig中mongo地址修复:nowMongoIp:" + nowMongoIp + "//lastMongoIp:" + lastMongoIp + "///flag:" + flag);
                // The same rabbitmq host is also written into WEAVER_IM_ROCKERMQ_ADDR.
                nowMongoIp = "WEAVER_IM_ROCKERMQ_ADDR=" + mongoMap.get("ip");
                lastMongoIp = "WEAVER_IM_ROCKERMQ_ADDR=" + lastMongoMap.get("ip");
                flag = replaceFileStr(imConfigPath, lastMongoIp, nowMongoIp);
                SystemMigrationLogger.info("imConfig中mongo地址修复:nowMongoIp:" + nowMongoIp + "//lastMongoIp:" + lastMongoIp + "///flag:" + flag);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("修改imconfig.txt中的rabbitmq地址异常:" + e.toString());
            }
            try {
                Map<String, String> mongoMap = map.get("mongodb");
                String nowMongoIp = "WEAVER_IM_MONGODB_IP=" + mongoMap.get("ip");
                Map<String, String> lastMongoMap = lastMap.get("mongodb");
                String lastMongoIp = "WEAVER_IM_MONGODB_IP=" + lastMongoMap.get("ip");
                boolean flag = replaceFileStr(imConfigPath, lastMongoIp, nowMongoIp);
                SystemMigrationLogger.info("imConfig中mongo地址修复:nowMongoIp:" + nowMongoIp + "//lastMongoIp:" + lastMongoIp + "///flag:" + flag);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("修改imconfig.txt中的mongodb地址异常:" + e.toString());
            }
            try {
                // Only the current map is checked for nacos. If the previous install has no nacos
                // entry, the lookup below throws, and that is only logged.
                if (map.containsKey("nacos")) {
                    Map<String, String> mongoMap = map.get("nacos");
                    String nowMongoIp = "WEAVER_IM_NACOS_IP=" + mongoMap.get("ip");
                    Map<String, String> lastMongoMap = lastMap.get("nacos");
                    String lastMongoIp = "WEAVER_IM_NACOS_IP=" + lastMongoMap.get("ip");
                    boolean flag = replaceFileStr(imConfigPath, lastMongoIp, nowMongoIp);
                    SystemMigrationLogger.info("imConfig中mongo地址修复:nowMongoIp:" + nowMongoIp + "//lastMongoIp:" + lastMongoIp + "///flag:" + flag);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("修改imconfig.txt中的nacos地址异常:" + e.toString());
            }
            String nowLevelDbIp = getLeveldbMsg(migrationUUid, entity);
            SystemMigrationLogger.info("获取到当前需要变更的leveldb地址为:" + nowLevelDbIp);
            String lastLeveDbIp = getLastLevelDbIp();
            // The leveldb swap is skipped, and false returned, when either the new or the old
            // address is null or empty.
            if (null != nowLevelDbIp && nowLevelDbIp.length() > 0 && null != lastLeveDbIp && lastLeveDbIp.length() > 0) {
                replaceFileStr(imConfigPath, lastLeveDbIp, nowLevelDbIp);
                return true;
            }
        }
        return false;
    }

    /**
     * For every weaver-im-leveldb node, fixes the four cfg-slave.yml files under etc/ppchat1,
     * ppchat2, group1 and group2. The node with the fixed machine id is edited locally; the others
     * get the paths through a robot request.
     */
    public void handlerLeveldbCfg() {
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im-leveldb");
        if (null != infoList && infoList.size() > 0) {
            for (ServerInfo serverInfo : infoList) {
                String ip = serverInfo.getMachineInfo().getIp();
                String installPath = serverInfo.getInstallPath();
                String ppchatCfgSlavePath1 = installPath + File.separator + "etc" + File.separator + "ppchat1" + File.separator + "cfg-slave.yml";
                String ppchatCfgSlavePath2 = installPath + File.separator + "etc" + File.separator + "ppchat2" + File.separator + "cfg-slave.yml";
                String graoupCfgSlavePath1 = installPath + File.separator + "etc" + File.separator + "group1" + File.separator + "cfg-slave.yml";
                String graoupCfgSlavePath2 = installPath + File.separator + "etc" + File.separator + "group2" + File.separator + "cfg-slave.yml";
                if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    replaceCfgSlave(ppchatCfgSlavePath1, ip);
                    replaceCfgSlave(ppchatCfgSlavePath2, ip);
                    replaceCfgSlave(graoupCfgSlavePath1, ip);
                    replaceCfgSlave(graoupCfgSlavePath2, ip);
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("ip", ip);
                    map.put("installPath", installPath);
                    map.put("ppchatCfgSlavePath1", ppchatCfgSlavePath1);
                    map.put("ppchatCfgSlavePath2", ppchatCfgSlavePath2);
                    map.put("graoupCfgSlavePath1", graoupCfgSlavePath1);
                    map.put("graoupCfgSlavePath2", graoupCfgSlavePath2);
                    String respon = HttpClient.doPostSecurity("handlerLeveldbCfg", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    SystemMigrationLogger.info("处理handlerLeveldbCfg结果:" + respon);
                    try {
                        JSONObject jsonObject = JSON.parseObject(respon);
                        // Only status "0" is reported to the user, with the returned msg. Any
                        // other status is just logged. A response that cannot be parsed goes to
                        // the catch block and is reported there.
                        if (null != jsonObject && null != jsonObject.getString("status") && "0".equals(jsonObject.getString("status"))) {
                            String msg = jsonObject.getString("msg");
                            wsUtil.sendWsMessage(msg + ",请联系李明确认是否可以忽略", 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        wsUtil.sendWsMessage("修改代理节点leveldb中cfg-salve配置文件异常，联系李明确认是否可以忽略", 0);
                        SystemMigrationLogger.info("处理handlerLeveldbCfg代理节点修改返回值抛出异常:" + e.toString());
                    }
                }
            }
        } else {
            SystemMigrationLogger.info("当前客户没有单独的weaver-im-leveldb不需要处理");
        }
    }

    public void replaceCfgSlave(String filePath, String ip) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            String conent = NacosBakProperties.readFileToString(filePath);
            Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
            Matcher m = pattern.matcher(conent);
            while (m.find()) {
                String sourceStr = m.group();
                if (null != sourceStr) {
                    SystemMigrationLogger.info("handlerLeveldbCfg--->sourceStr:" + sourceStr + "///targetIp：" + ip);
                    boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, ip);
                    SystemMigrationLogger.info("文件修改结束:" + file.getAbsolutePath() + "//flag:" + flag);
                    // Each failed replacement is logged and sent as its own websocket message; the
                    // loop still goes on.
                    if (!flag) {
                        SystemMigrationLogger.info(filePath + "修改IP失败,请联系李明确认是否有影响");
                        wsUtil.sendWsMessage(filePath + "修改IP失败,请联系李明确认是否有影响", 0);
                    }
                }
            }
        } else {
            // A missing file is not treated as an error. It is logged and reported to the user,
            // and the caller goes on with the next file.
            SystemMigrationLogger.info("该文件不存在，不进行修改王强要求的IP信息:" + filePath);
            wsUtil.sendWsMessage("该文件不存在，不进行修改王强要求的IP信息:" + filePath, 0);
        }
    }
}
