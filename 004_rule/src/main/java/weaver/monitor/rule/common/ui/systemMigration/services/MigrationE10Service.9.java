package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * 用于处理系统迁移时，E10特有的处理方法
 */
public class MigrationE10Service {

    private MigrationWsUtil wsUtil = null;

    /**
     * 处理迁移后的imconfig.txt配置文件中的redis配置项
     */
    public void imconfigRedisConfig(String migrationUUid) {
        try {
            handlerLeveldbCfg();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理leveldb中的cfg-slave.yml异常:" + e.toString());
        }
        Map<String, Map<String, String>> aroundMap = getAroundInstallMsg();//获取迁移前的周边服务信息
        Map<String, Map<String, String>> migrationArondMap = getAroundInstallMsgMigration();//获取迁移后最新的周边服务信息
        if (null == aroundMap || aroundMap.size() < 1 || null == migrationArondMap || migrationArondMap.size() < 1) {
            SystemMigrationLogger.info("获取不到迁移前后的周边服务信息:");
            return;
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("获取不到迁移后的weaver_im服务信息,不需要进行imConfig.txt操作");
            return;
        }
        Map<String, String> redisMap = aroundMap.get("redis");
        String ip = redisMap.get("ip");
        String url = "";
        String port = redisMap.get("port");
        if (ip.contains(",")) {
            //多个redis地址
            String[] ips = ip.split(",");
            for (String strIp : ips
                    ) {
                url = url + "," + strIp + ":" + port;
            }
            url = url.replaceFirst(",", "");
        } else {
            url = ip + ":" + port;
        }
        SystemMigrationLogger.info("imconfigRedisConfig---》" + url);
        //拿到迁移后最新的weaver_im的IP
        String weaverIMIps = "";
        //处理集群IP：
        try {
            for (ServerInfo info : infoList
                    ) {
                weaverIMIps += "," + info.getMachineInfo().getIp();
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取weaverIMIps抛出异常:" + weaverIMIps);
            return;
        }
        if (weaverIMIps.length() > 1) {
            weaverIMIps = weaverIMIps.replaceFirst(",", "");
        }
        SystemMigrationLogger.info("WEAVER_IM_CLUSTER_IPS:" + weaverIMIps);
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
        File file = new File(imConfigPath);
        if (!file.exists() || !file.isFile() || weaverIMIps.length() <= 0) {
            SystemMigrationLogger.info("找不到imconfig.txt文件，不需要进行处理");
            return;
        }
        SystemMigrationLogger.info("开始生成新的imConfig.txt_bak文件");
        try {
            File modifyBefore = new File(imConfigPath);
            String line;
            File modifAfter = new File(imConfigPath + "_bak");
            BufferedReader reader = null;
            BufferedWriter writer = null;
            reader = new BufferedReader(new FileReader(modifyBefore));
            writer = new BufferedWriter(new FileWriter(modifAfter));
            while ((line = reader.readLine()) != null) {
                if (line.contains("WEAVER_DBPROXY_REDIS_IP")) {
                    line = "WEAVER_DBPROXY_REDIS_IP=" + url;
                }
                if (line.contains("WEAVER_STATE_REDIS_ADDR")) {
                    line = "WEAVER_STATE_REDIS_ADDR=" + url;
                }
                if (line.contains("WEAVER_HOOK_REDIS_ADDR")) {
                    line = "WEAVER_HOOK_REDIS_ADDR=" + url;
                }
                if (line.contains("WEAVER_IM_CLUSTER_IPS")) {
                    line = "WEAVER_IM_CLUSTER_IPS=" + weaverIMIps;
                }
                writer.write(line);
                writer.newLine();
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理imConfig.txt信息抛出异常:" + e.toString());
        }
        File fileBak = new File(imConfigPath + "_bak");
        if (fileBak.exists() && fileBak.isFile() && fileBak.length() > 1) {
            new File(imConfigPath).delete();
            fileBak.renameTo(new File(imConfigPath));
        }
        SystemMigrationLogger.info("imConfig.txt处理完成--》imconfigRedisConfig，将处理后的文件发发到对应im所在服务器");
        //将处理后的文件分发,代理节点也需要分发
        try {
            for (ServerInfo serverInfo : infoList
                    ) {
                boolean flag = false;
                if(serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    flag = tarnsportFileToMasterIM(migrationUUid);
                }else {
                    flag = tarnsportFileToRobotIM(migrationUUid, serverInfo.getMachineInfo().getIp());
                }
                SystemMigrationLogger.info("将处理好的imConfig.txt分发到对应节点是否完成:" + flag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("向各节点推送处理好的imConfig.txt报错:" + e.toString());
        }
    }

    /**
     * 用于在迁移结束后，处理整个leveldb的问题
     */
    public void migrationEndHandlerLevelDb(String migrationUUid) {
        try {
            imconfigRedisConfig(migrationUUid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im-leveldb");
            if (null == infoList || infoList.size() < 1) {
                infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            }
            if (null == infoList || infoList.size() < 1 || null == infoList.get(0) || null == infoList.get(0).getMachineInfo()) {
                return;
            }
            String ip = infoList.get(0).getMachineInfo().getIp();
            //这里考虑到可能是leveldb是复用IM，所以需要判断是否需要进行循环修改处理
            List<ServerInfo> imInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            if (null != imInfoList && imInfoList.size() == 1) {
                //只有一台im,那么不需要处理
                SystemMigrationLogger.info("不存在多节点IM情况，不需要处理多节点levedb配置问题");
                return;
            }
            for (ServerInfo info : imInfoList
                    ) {
                String weaverImPath = info.getInstallPath();
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    //主节点
                    SystemMigrationLogger.info("处理levlebdb:" + levelDbModify(weaverImPath, ip));
                } else {//处理代理节点的levedb信息
                    Map<String, Object> map = new HashMap<>();
                    map.put("ip", ip);
                    map.put("installPath", weaverImPath);
                    String respon = HttpClient.doPostSecurity("migrationEndHandlerLevelDb", "e-monitor-robot-e10", ip
                            , map, 21600000, 15000);
                    SystemMigrationLogger.info("处理leveldb结果:" + respon);
                }
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("处理leveldb问题抛出异常:" + e.toString());
            e.printStackTrace();
            return;
        }

    }

    public boolean levelDbModify(String weaverImPath, String ip) {
        //找到需要修改的leveldb配置文件
        File ppchatXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_ppchat_leveldb.xml");
        File groupLevelXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_group_leveldb.xml");
        File groupLevelYml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "leveldb-group.yml");
        File ppchatYml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "leveldb-ppchat.yml");
        File helperGroupXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_helper_group-ldb.xml");
        File helperppChatXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_helper_ppchat-ldb.xml");
        boolean flag;
        try {
            flag = modifyLevelMsg(ppchatXml, ip);
            if(!flag){
                SystemMigrationLogger.info("修改" + ppchatXml+"失败" );
            }
            flag = modifyLevelMsg(groupLevelXml, ip);
            if(!flag){
                SystemMigrationLogger.info("修改" + groupLevelXml+"失败" );
            }
            flag = modifyLevelMsg(groupLevelYml, ip);
            if(!flag){
                SystemMigrationLogger.info("修改" + groupLevelYml+"失败" );
            }
            flag = modifyLevelMsg(ppchatYml, ip);
            if(!flag){
                SystemMigrationLogger.info("修改" + ppchatYml+"失败" );
            }
            flag = modifyLevelMsg(helperGroupXml, ip);
            if(!flag){
                SystemMigrationLogger.info("修改" + helperGroupXml+"失败" );
            }
            flag = modifyLevelMsg(helperppChatXml, ip);
            if(!flag){
                SystemMigrationLogger.info("修改" + helperppChatXml+"失败" );
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 修改leveldb文件中的ip地址
     */
    public boolean modifyLevelMsg(File file, String targetIp) {
        if (!file.exists() || !file.isFile()) {
            SystemMigrationLogger.info("需要改文件不存在:" + file.getAbsolutePath());
            return false;
        }
        try {
            String fileStr = ZookeeperService.readFileToString(file.getAbsolutePath());
            Pattern pattern = Pattern.compile("((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))).){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))"); // IP的正则表达式
            Matcher m = pattern.matcher(fileStr);
            while (m.find()) {
                String sourceStr = m.group();// 匹配到的IP
                if (null != sourceStr) {//如果不为空
                    SystemMigrationLogger.info("leveldb中需要被替换的信息sourceStr:" + sourceStr + "///targetIp：" + targetIp);
                    replaceFileStr(file.getAbsolutePath(), sourceStr, targetIp);
                    SystemMigrationLogger.info("文件修改结束:" + file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("修改leveldb中的信息出现异常:" + e.toString());
        }
        return true;
    }

    /**
     * 获取需要迁移的项目中的leveldb所对应的ip
     */
    public static String getLeveldbMsg(String migrationUUid, MigrationDistributeEntity entityNow) {
        String ip = "";
        for (MigrationDistributeEntity entity : MigrationService.distributeEntities
                ) {
            String serverName = entity.getServerName();
            if (serverName.contains("weaver-im-leveldb")) {
                ip = entity.getIp();
                SystemMigrationLogger.info("getLeveldbMsg:" + ip);
                return ip;
            }
        }
        ip = entityNow.getIp();//获取当前IM所在节点的IP
        SystemMigrationLogger.info("getLeveldbMsg-->IM:" + ip);
        return ip;
    }

    /**
     * 用于初始化处理IM软件，将对应ip替换
     */
    public boolean handleRobotNodeWeaverImMsg(MigrationDistributeEntity entity, String migration_uuid, String ip) {
        String installPath = entity.getLastInstallPath();
        String sourceFileName = entity.getSourceFileName();
        String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
        File file = new File(sourceFileAbsPath);
        if (!file.exists()) {
            wsUtil.sendWsMessage("严重问题，找不到打包文件:" + sourceFileAbsPath, 0);
            SystemMigrationLogger.info("严重问题，找不到打包文件:" + sourceFileAbsPath);
            return false;
        }
        String lastInstallPath = entity.getLastInstallPath();
        if (null == lastInstallPath || lastInstallPath.length() < 1 || !lastInstallPath.contains(File.separator)) {
            wsUtil.sendWsMessage("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:" + lastInstallPath, 0);
            SystemMigrationLogger.info("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:" + lastInstallPath);
            return false;
        }
        if (lastInstallPath.endsWith(File.separator)) {
            lastInstallPath.substring(0, lastInstallPath.length() - 1);
        }
        String unzipServerPath = installPath;
        if (new File(unzipServerPath).exists() && new File(unzipServerPath).isDirectory()) {
            SystemMigrationLogger.info("该路径已存在:" + unzipServerPath);
        }
        if (!new File(unzipServerPath).exists()) {
            new File(unzipServerPath).mkdirs();
        }
        try {
            SystemMigrationLogger.info("开始解压迁移包:" + sourceFileAbsPath + "//到指定文件夹下:" + unzipServerPath);
            ZipUtils.unpack(new File(sourceFileAbsPath), new File(installPath));
            //接下来分别处理周边服务信息，proxy，leveldb以及imconfig.txt
            String weaverImDir = installPath + File.separator + entity.getServerName();
            SystemMigrationLogger.info("weaverImDir：" + weaverImDir);
            boolean flag = weaverImAroundMsg(weaverImDir);
            SystemMigrationLogger.info("修改im信息:" + flag);
            //替换proxy文件夹
            if (NacosService.isStandAlone()) {
                flag = productProxyYmlAndReplaceSource(weaverImDir);
            }
            SystemMigrationLogger.info("修改proxy.yml文件结果:" + flag);
            //处理leveldb
            flag = levelDbModify(weaverImDir, entity.getIp());
            SystemMigrationLogger.info("修改levledb信息:" + flag);
            //处理im的config中的文件
            flag = modifyImConfig(migration_uuid, entity);
            SystemMigrationLogger.info("修改放入imconfig.txt信息:" + flag);
            flag = tarnsportFileToRobotIM(migration_uuid, ip);
            SystemMigrationLogger.info("代理节点放入修改后的imconfig.txt信息:" + flag);
            //重新打包后删除临时解压的文件夹
            if (flag) {
                File sourceFile = new File(sourceFileAbsPath);
                sourceFile.delete();
                new ZipFolderService().zipForMigration(weaverImDir, sourceFileAbsPath, weaverImDir);
                File rebuildFile = new File(sourceFileAbsPath);
                if (rebuildFile.exists()) {
                    //这里需要删除其文件
                    String command = "rm -rf " + installPath;
                    SystemMigrationLogger.info("删除临时解压的iM文件夹:" + command);
                    UtilShell.getInstance();
                    UtilShell.doLinuxShellByJava(command, 0L, null, null);
                    return true;
                } else {
                    String command = "rm -rf " + installPath;
                    SystemMigrationLogger.info("删除临时解压的iM文件夹:" + command);
                    UtilShell.getInstance();
                    UtilShell.doLinuxShellByJava(command, 0L, null, null);
                    return true;
                }
            } else {
                SystemMigrationLogger.info("处理替换weaver-im文件失败");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("robot节点处理IM信息抛出异常:" + e.toString());
            return false;
        }
    }
}
