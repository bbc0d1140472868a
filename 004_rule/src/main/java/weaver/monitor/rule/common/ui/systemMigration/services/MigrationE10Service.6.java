package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.systemMigration.util.YMLUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * Runs the E10 migration steps: overwriting the front-end build on each front-end node, loading
 * the micro-service migration list into the mapper, and replacing the IM proxy.yml.
 */
public class MigrationE10Service {


    private MigrationWsUtil wsUtil = null;

    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    public static boolean handlerStandAloneProperties(ServerInfo serverInfo) {
        serverInfo.getServerName();
        String installPath = serverInfo.getInstallPath();
        serverInfo.getMachineInfo().getIp();
        String machineId = serverInfo.getMachineInfo().getId();
        String configPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "config" + File.separator + "config-center";
        // 主节点的机器ID
        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {

            File configDir = new File(configPath);
            if (!configDir.exists()) {
                SystemMigrationLogger.info("handlerStandAloneProperties找不到配置文件信息，configPath：" + configPath);
                return false;
            }


        }
        return false;
    }

    /**
     * Returns true only when the response parses to JSON whose integer "status" is 1. A null
     * response, unparseable text or a missing status all end in false, because the unboxing or
     * parse exception is caught.
     */
    public boolean parseRsFs(String resp) {
        try {
            if (resp == null) {
                return false;
            } else {
                JSONObject obj = JSON.parseObject(resp);
                if (obj.getInteger("status") == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 处理E10 build文件
     */
    public void handlerE10Build(String migrationUUid) {
        // 查询得到一个前端服务器信息
        boolean nginxBuildFlag = false;

        // Servers named "e10-front" are preferred. Only when none are registered does the nginx
        // list take over, and that switch also changes the package name, the target directory and
        // the mergeNginxFront flag.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front");
        if (null == serverInfoList || serverInfoList.size() < 1) {
            nginxBuildFlag = true;
        }
        if (nginxBuildFlag) {
            serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        }
        SystemMigrationLogger.info("开始覆盖前端文件:" + migrationUUid);

        String path = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid;
        File dirFile = new File(path);
        String sourcceFileName = "";
        // In nginx mode the package name is fixed and not checked for existence. In e10-front mode
        // every file whose name contains "e10-front" matches and the last one listed wins.
        if (nginxBuildFlag) {
            sourcceFileName = path + File.separator + "build.zip";
        } else {
            if (dirFile.isDirectory()) {
                File[] files = dirFile.listFiles();
                for (File fi : files) {
                    if (fi.isFile()) {
                        if (fi.getName().contains("e10-front")) {
                            // 前端包文件
                            sourcceFileName = fi.getAbsolutePath();
                        }
                    }
                }
            }
        }

        // An empty name means no package was found, so no server is touched.
        if (sourcceFileName.length() < 1) {
            wsUtil.sendWsMessage("找不到打包后的e10-front(nginx)迁移包,暂停对前端服务覆盖原始包", 0);
            SystemMigrationLogger.info("找不到打包后的e10-front(nginx)迁移包,暂停对前端服务覆盖原始包");
            return;
        }
        for (ServerInfo info : serverInfoList) {
            String installPath = info.getInstallPath();
            String machineId = info.getMachineInfo().getId();
            boolean isMasterNode = false;
            String ip = info.getMachineInfo().getIp();
            // Only the machine with this id counts as the master node and is unpacked locally;
            // every other node goes through upload and the robot call.
            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                isMasterNode = true;
            }
            File sourceFile = new File(sourcceFileName);
            // e10-front servers receive the build under installPath/nginx, while nginx servers
            // receive it directly in installPath.
            String destFilePath = installPath + File.separator + "nginx";
            if (nginxBuildFlag) {
                destFilePath = installPath;
            }
            if (isMasterNode) {
                // 主节点直接在本机解压覆盖
                File destFile = new File(destFilePath);
                if (null == destFile || !destFile.isDirectory()) {
                    SystemMigrationLogger.info("检查配置文件中映射关系，destFilePath：" + destFilePath);
                    wsUtil.sendWsMessage("查询到的前端路径不存在:" + destFilePath, 0);
                    // Returning here stops the loop, so servers after this one are not updated.
                    return;
                }
                ZipUtils.unpack(sourceFile, destFile);
                SystemMigrationLogger.info("开始解压覆盖前端文件" + sourceFile.getName() + "//到对应目录:" + destFilePath + "完成");
                wsUtil.sendWsMessage("前端历史包覆盖完成", 0);
            } else {
                // 其他节点：先传输迁移包，再调用机器人接口处理

                List<String> uploadList = new ArrayList<>();
                uploadList.add(sourcceFileName);
                SystemMigrationLogger.info("前端历史包开始向代理节点传输迁移包：" + sourcceFileName + "//installPath:" + installPath);
                // The package is uploaded into installPath on the remote node. The sourceFileName
                // sent below is built from the same installPath plus the file name, so the two
                // must stay in step.
                String resp = HttpClient.postUpdateSecurity(ip, false,
                        installPath, uploadList);
                boolean result = parseRsFs(resp);


                if (!result) {
                    SystemMigrationLogger.info("安装e10前端结束后，开始导入历史build数据失败，传输迁移包失败：" + sourcceFileName);
                    wsUtil.sendWsMessage("安装e10前端结束后，开始导入历史build数据失败，传输迁移包失败：" + sourcceFileName, 0);

                    // Returning here stops the loop, so an upload failure on one node leaves the
                    // remaining nodes untouched.
                    return;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("ip", ip);

                if (nginxBuildFlag) {
                    map.put("mergeNginxFront", "1");
                } else {
                    map.put("mergeNginxFront", "0");
                }
                map.put("sourceFileName", installPath + File.separator + sourceFile.getName());
                map.put("installPath", installPath);
                String respon = HttpClient.doPostSecurity("e10frontBuildHandler", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                SystemMigrationLogger.info("前端历史包覆盖调用文件打包返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                // Status is compared as a string, which accepts both "1" and 1. A failure here
                // only sends a message, and the loop goes on to the next server.
                if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                    SystemMigrationLogger.info("安装e10前端结束后，开始导入历史build数据成功");
                    wsUtil.sendWsMessage("前端包文件覆盖完成", 0);
                } else {
                    wsUtil.sendWsMessage("前端历史包覆盖失败,请联系管理员处理", 0);
                }


            }

        }

    }

    /**
     * 读取微服务迁移配置文件并更新迁移信息
     */
    public boolean initE10MicroConfig() {
        // Returns false when the file is missing, the array is empty, or parsing fails. Rows
        // written before an exception stay written, because each entry is saved as it is read.
        SystemMigrationLogger.info("初始化读取配置文件中迁移信息");
        String path = ZipFolderService.MIGRATION_DIR + File.separator + "E10MicroServer.json";
        File file = new File(path);
        if (!file.exists()) {
            SystemMigrationLogger.info("未读取到E10MicroServer.json配置信息，无法进行微服务迁移");
            return false;
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5");
        String masterIp = machineInfo.getIp().trim();
        String microServerStr = ZookeeperService.readFileToString(path);
        try {
            JSONArray array = JSONArray.parseArray(microServerStr);
            if (null != array && array.size() > 0) {

                for (Object obj : array) {

                    JSONObject jsonObject = (JSONObject) obj;
                    String sourceFileName = jsonObject.getString("sourceFileName");
                    String installPath = jsonObject.getString("installPath");
                    String port = jsonObject.getString("port");

                    // isMaster becomes "1" only when the trimmed entry ip equals the trimmed ip of
                    // the master machine. A missing ip throws, and the catch below turns that into
                    // false.
                    String ip = jsonObject.getString("ip").trim();
                    String isMaster = "0";
                    if (masterIp.equals(ip)) {
                        isMaster = "1";
                    }
                    // The key is read as "machinId", so the JSON file must use that exact
                    // spelling.
                    String machinId = jsonObject.getString("machinId");
                    migrationServerMpper.updateMigrationMessge(installPath, ip, machinId, port, isMaster, sourceFileName);
                }
                SystemMigrationLogger.info("读取微服务迁移列表配置文件json结束");

            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("解析微服务配置文件抛出异常:" + e.toString());
        }
        return false;
    }


    /**
     * This is resolved from the Spring context when the class initializes, so the context must
     * already be up before the class is first used.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);


    private boolean parseRs(String resp) {
        try {
            if (resp == null) {
                return false;
            } else {
                JSONObject obj = JSON.parseObject(resp);
                if (obj.getInteger("status") == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Rows are keyed by type, and a later row with the same type replaces an earlier one. Null
     * fields become the text "null" through string concatenation.
     */
    public static Map<String, Map<String, String>> getAroundInstallMsg() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryAll();
        Map<String, Map<String, String>> resultMap = new HashMap<>();
        if (null != mapList && mapList.size() > 0) {

            for (Map<String, Object> mapObj : mapList) {
                String type = mapObj.get("type") + "";
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";
                Map<String, String> singleAroundMap = new HashMap<>();
                singleAroundMap.put("ip", ip);
                singleAroundMap.put("port", port);
                singleAroundMap.put("username", username);
                singleAroundMap.put("password", password);
                resultMap.put(type, singleAroundMap);
            }
        }
        return resultMap;
    }

    /**
     * This follows the same rules as getAroundInstallMsg, but reads from the migration query.
     */
    public static Map<String, Map<String, String>> getAroundInstallMsgMigration() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryAllMigration();
        Map<String, Map<String, String>> resultMapMigration = new HashMap<>();
        if (null != mapList && mapList.size() > 0) {

            for (Map<String, Object> mapObj : mapList) {
                String type = mapObj.get("type") + "";
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";
                Map<String, String> singleAroundMap = new HashMap<>();
                singleAroundMap.put("ip", ip);
                singleAroundMap.put("port", port);
                singleAroundMap.put("username", username);
                singleAroundMap.put("password", password);
                resultMapMigration.put(type, singleAroundMap);
            }
        }
        return resultMapMigration;
    }

    /**
     * @return : java.util.List<java.lang.String>
     * @description 获取im节点ip
     */
    public List<String> getImNodeIp() {
        List<String> imNodeIpList = new ArrayList<>();
        try {
            // 通过微服务迁移列表中取值
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                if (entity.getServerName().equals("weaver-im")) {
                    String ip = entity.getIp();
                    imNodeIpList.add(ip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("getImNodeIp判断迁移后环境失败:" + e.toString());
            return null;
        }
        return imNodeIpList;
    }


    /**
     * @param weaverImPath: im机器路径
     * @return : boolean
     * @description yml文件处理
     */
    public boolean productProxyYmlAndReplaceSource(String weaverImPath) {

        List<String> imNodeIpList = getImNodeIp();
        // No separator is added before "migration", so emonitorRootPath must already end with one.
        String makeYamlPath = EnvCheck.emonitorRootPath + "migration" + File.separator + "proxy.yml";
        // A leftover file from an earlier run is deleted so the writer starts fresh.
        if (new File(makeYamlPath).exists() && new File(makeYamlPath).isFile()) {
            new File(makeYamlPath).delete();
        }
        try {
            boolean makeFileFlag = YMLUtil.writerForYml(makeYamlPath, imNodeIpList);
            if (makeFileFlag) {
                // 开始文件替换 /opt/weaver/ecology-new/weaver-im/config/etc
                // 首先先更改文件名称
                String proxyPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "proxy.yml";
                String date = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                String bakProxtPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "bak_" + date + "_proxy.yml";
                // The result of the rename is not checked. Because of REPLACE_EXISTING, the move
                // below still succeeds when the old file was left in place.
                new File(proxyPath).renameTo(new File(bakProxtPath));
             SystemMigrationLogger.info("把" + proxyPath + "文件重命名为:" + bakProxtPath + "///开始将修改后的文件拷贝过来");
             SystemMigrationLogger.info("执行拷贝:" + makeYamlPath + " -> " + proxyPath);
                Files.move(Paths.get(makeYamlPath), Paths.get(proxyPath), StandardCopyOption.REPLACE_EXISTING);
             SystemMigrationLogger.info("mvFileRest:" + proxyPath);
                if (new File(proxyPath).exists() && new File(proxyPath).isFile()) {
                 SystemMigrationLogger.info("proxy.yml文件处理完成");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
         SystemMigrationLogger.info("productProxyYmlAndReplaceSource抛出异常:" + e.toString());
        }
     SystemMigrationLogger.info("yml文件处理失败，请排查处理过程");
        return false;
    }


}
