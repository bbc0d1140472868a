package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.rule.common.ui.systemMigration.entity.NacosMessage;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.mapper.NacosMapper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Nacos备份数据
 */
public class NacosBakProperties{


    /**
     * Both mappers are static and shared; every method in this class is static and uses these same
     * instances.
     */
    private static MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    /**
     * Shared NacosMapper. It supplies the stored previous nginx address to both property rewriters
     * and stores or removes NacosMessage rows; being static, one instance serves every call in
     * this class.
     */
    private static NacosMapper mapper = new NacosMapper();

    /**
     * Passes no task id to the mapper, so which NacosMessage rows go is decided entirely by
     * destoryNacosMessage; handlerNacosMessage is the method that writes those rows, one batch per
     * task.
     */
    public static void clearNacosMessage(){
        mapper.destoryNacosMessage();
    }

    /**
     * 更新connection_db表中的targetIp信息
     */
    public static void updateConnectionDb(String dbIpMsg,String sourceIp){
        // Mind the order: the first argument is the new (target) database address and the second
        // the old one, and every call in this class passes the target first. Both are cut to their
        // host before the update: "dbhost:3306" becomes "dbhost", while a string without a colon
        // passes unchanged. Both must be non-null, since contains is called on them.
        if(dbIpMsg.contains(":")){
            dbIpMsg = dbIpMsg.substring(0,dbIpMsg.indexOf(":"));
        }
        if(sourceIp.contains(":")){
            sourceIp = sourceIp.substring(0,sourceIp.indexOf(":"));
        }
        SystemMigrationLogger.info("更新connection_db表中的targetIp信息"+dbIpMsg+"///sourceIp:"+sourceIp);
        // The update goes through the static method on MigrationServerMpper, not through the
        // shared migrationServerMpper instance; only the host parts computed above reach
        // connection_db.
        MigrationServerMpper.updateConnectionDb(dbIpMsg,sourceIp);
    }

    /**
     * im的数据库配置文件处理
     */
    public static boolean handlerWeaverImDbMsg(String sourceIp,String targetIp){
        //提取端口号
        String lastPort = "";
        // Ports are read from the raw "host:port" strings. Example: "dbhost:3306" gives "3306";
        // "dbhost:" splits into a single element, so its port stays empty, as does a string with
        // no colon at all.
        String nowPort = "";
        if(sourceIp.contains(":")){
            if(sourceIp.split(":").length>1){
                lastPort = sourceIp.split(":")[1];
            }
        }
        if(targetIp.contains(":")){ 
            if(targetIp.split(":").length>1){
                nowPort = targetIp.split(":")[1];
            }
        }
        boolean protFlag = false;
        // The port rewrite is switched on only when both ports have at least two characters and
        // differ. Example: 3306 to 3307 turns it on; equal ports, an empty port or a one-character
        // port leave it off, and then only hosts are replaced.
        if(lastPort.length()>1&&nowPort.length()>1&&!lastPort.equals(nowPort)){
            protFlag = true;
        }

        // Hosts are cut only after the ports are taken, because the split needs the full
        // "host:port" string.
        if(sourceIp.contains(":")){
            sourceIp = sourceIp.split(":")[0];
        }
        if(targetIp.contains(":")){ 
            targetIp = targetIp.split(":")[0];
        }
        SystemMigrationLogger.info("处理weaver-im的数据库连接信息问题--->handlerWeaverImDbMsg"+sourceIp+"///"+targetIp);
        // Every instance registered under the name "weaver-im" is visited, and the same stripped
        // hosts and the same ports are applied to each one.
        List<ServerInfo> infoList = ServerInfoManager
        .getInstance(ActionType.OTHER)
        .getServerInfosByServerName("weaver-im");
        // Without a weaver-im instance there is nothing to edit, so it returns false. The caller
        // only logs this.
        if(null==infoList||infoList.size()<1){
            // Returning false here skips all file edits, local and remote; updateNacosDbMsg only
            // logs the result and still goes on with its Nacos or standalone update.
            SystemMigrationLogger.info("weaver-im获取不到,不进行数据库信息修改替换操作**************************");
            return false;
        }
        for(ServerInfo info:infoList){
            String weaverImPath = info.getInstallPath();
            // Both paths are built from the instance's install path. The local branch opens them
            // directly; the remote branch sends them unchanged, so they are read as paths on the
            // machine the agent runs on.
            String dbproxMysqlYmlPath = weaverImPath+File.separator+"config"+File.separator
            +"etc"+File.separator+"weaver_dbproxy_mysql.yml";

            String weaverProperties = weaverImPath+File.separator+"webapps"+File.separator
            +"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"
            +File.separator+"weaver"+File.separator+"config"
            +File.separator+"config-center"+File.separator+"weaver-im.properties";

            // Instances on the machine with this fixed id are edited through direct file access.
            // Every other instance gets an HTTP request to the agent at its machine ip.
            if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                // The yml file must exist for anything to change locally; without it,
                // weaver-im.properties is left alone for this instance too.
                File dbproxMysqlYmlFile = new File(dbproxMysqlYmlPath);
                if(dbproxMysqlYmlFile.exists()){
                    // Hosts are replaced before ports. Both replaces are plain and global, so
                    // every occurrence of the host text, and every occurrence of lastPort when
                    // protFlag is set, changes anywhere in the file, not only inside connection
                    // settings.
                    boolean flag = replaceFileStr(dbproxMysqlYmlPath, sourceIp, targetIp);
                    //更改端口号
                    if(protFlag){
                        replaceFileStr(dbproxMysqlYmlPath, lastPort, nowPort);
                    }
                    // flag holds only the outcome of the host replace; the results of the port
                    // replaces are not kept.
                    SystemMigrationLogger.info("修改im的dbproxy_mysql文件结果:"+flag);
                    if(new File(weaverProperties).exists()){
                        // The |= keeps the result true if either of the two host replaces
                        // succeeded.
                        flag |= replaceFileStr(weaverProperties, sourceIp, targetIp);
                        //更改端口号
                        if(protFlag){
                            replaceFileStr(weaverProperties, lastPort, nowPort);
                        }
                        SystemMigrationLogger.info("修改weaver-im.properties文件结果:"+flag);
                        // Once both files are handled in this branch, the method returns, and the
                        // remaining instances in the list are not visited.
                        return flag;
                    }
                }else{
                    // This log line is the only trace of a missing yml; the instance is then
                    // skipped without trying weaver-im.properties.
                    SystemMigrationLogger.info("找不到"+dbproxMysqlYmlPath+"文件");
                }
                // When the yml is missing, or the properties file is missing, the loop moves on to
                // the next instance.
                continue;
            }else{
                //发送http请求，调用节点进行修改
                String ip = info.getMachineInfo().getIp();
                // The agent receives hosts already cut to their host parts and both raw ports;
                // protFlag itself is not sent, so whether ports change remotely is up to the
                // remote handler.
                Map<String,Object> map = new HashMap<>();
                map.put("sourceIp", sourceIp);
                map.put("lastPort", lastPort);
                map.put("nowPort", nowPort);
                map.put("targetIp", targetIp);
                map.put("dbproxMysqlYmlPath", dbproxMysqlYmlPath);
                map.put("weaverProperties", weaverProperties);
                // The two numeric arguments come to 21,600,000 ms (six hours) and 15,000 ms (15
                // s).
                String respon = HttpClient.doPostSecurity(
                    "migrationHandlerWeaverImDbMsg",
                    "e-monitor-robot-e10",
                    ip,
                    map,
                    3600*1000*3*2,
                    1000*15);
                // The raw reply is logged before parsing, so a null or non-JSON reply still shows
                // up in the log.
                SystemMigrationLogger.info("migrationHandlerWeaverImDbMsg返回值:"+respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                // Only status "1" is logged as success. A null or unparsable response is logged as
                // failure and the loop goes on. The remote result never changes the final true.
                if(null!=jsonObject&&null!=jsonObject.getString("status")&&"1".equals(jsonObject.getString("status"))){
                    SystemMigrationLogger.info("代理节点修改IM关于数据库的配置文件成功");
                }else{
                    SystemMigrationLogger.info("代理节点修改IM关于数据库的配置文件失败");
                }
            }
        } 
        // Reached once every instance was handled remotely or skipped locally; neither remote
        // failures nor missing local files change this result. Among local instances, only the
        // first that has both files ends the loop early.
        return true;
    }

    /**
     * 更新nacos中的数据库配置信息
     */
    public static String updateNacosDbMsg(String migrationUuid,String sourceStr,String targetStr){
        // An imconfig failure is logged and swallowed so that the IM and Nacos steps still run.
        try {
           new MigrationE10Service().updateImConfigTxt(migrationUuid, sourceStr, targetStr);
        } catch (Exception e1) {
           e1.printStackTrace();
           SystemMigrationLogger.info("updateNacosDbMsg--->更新imconfig.txt异常:"+e1.toString());
        }
        //兼容处理im的数据库配置信息
        boolean flagIm = handlerWeaverImDbMsg(sourceStr,targetStr);
        // handlerWeaverImDbMsg receives the raw strings with ports so it can detect a port change.
        // Its result is only logged; the update below runs either way.
        SystemMigrationLogger.info("更新weaverIm中weaver_dbproxy_mysql.yml信息结果:"+flagIm);
        // Standalone setups go through fixNacosPropertiesByStandAlone instead of pushing to Nacos.
        if(NacosService.isStandAlone()){ 
            // In standalone mode the per-service backup folders are rewritten and imported instead
            // of pushed, and the shared-folder branch below is not reached.
            boolean flag = fixNacosPropertiesByStandAlone(migrationUuid,"replaceDBMsgNacos",sourceStr,targetStr);
            if(!flag){
                return "单体更新properties数据失败";
            }
            // When both strings are longer than one character, fixNacosPropertiesByStandAlone has
            // already run this same update with the same arguments, so it happens twice with
            // identical values; with shorter strings this is the only call.
            updateConnectionDb(targetStr,sourceStr);
            //修正服务器上服务的数据库信息
            EnvCheck.fixServerMachineDbid();
            return "单体更新properties数据完成";
        }
        // This path works only on the shared "nacosData" folder; the per-service
        // "nacosData_<name>" folders belong to the standalone flow.
        String nacosPropertiesPath=ZipFolderService.MIGRATION_DIR+File.separator+migrationUuid+File.separator+"nacosData";

        File nacosFileDir = new File(nacosPropertiesPath);
        // This check comes before updateConnectionDb, so a missing backup leaves connection_db
        // unchanged and also skips the server machine dbid fix.
        if(!nacosFileDir.exists()||!nacosFileDir.isDirectory()){
            SystemMigrationLogger.info("找不到备份下来的properties文件,停止导入nacos信息");
            return "找不到备份下来的properties文件,停止导入nacos信息";
        }
        // 更新connection_db表中的targetIp信息
        updateConnectionDb(targetStr,sourceStr);
        //批量更新文件
        File[] nacosArr = nacosFileDir.listFiles();
        // Here sourceStr and targetStr keep any port they carry, so "dbhost:3306" is replaced only
        // where host and port appear together as that exact text; a file that stores them under
        // separate keys is not matched by this loop.
        for(File file:nacosArr){
            if(file.isFile()){
                try {
                    replaceFileStr(file.getAbsolutePath(), sourceStr, targetStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("批量替換文件内容异常:"+e.toString()+"///fileName:"+file.getName());
                }
            }
        } 
        // Pushing starts only after every file has been rewritten. Each entry's name is used as
        // its dataId in DEFAULT_GROUP.
        for(File file:nacosArr){
            //推送该文件到DEFAULT_GROUP分组
            boolean pushFlag = true;
            try {
                // The file name becomes the dataId, so a file renamed on disk lands under a
                // different Nacos key.
                pushFlag = NacosUtil.pushConfig("DEFAULT_GROUP", file.getName(), file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                pushFlag = false;
                SystemMigrationLogger.info("推送nacos信息抛出异常:"+file.getName());
            }
            // A failed push is only logged; later files are still pushed, and the returned text
            // does not reflect the failure.
            if(pushFlag){
                continue;
            }else{
                SystemMigrationLogger.info("推送nacos数据到新环境失败:"+file.getName());
            }
        }
        //修正服务器上服务的数据库信息
        EnvCheck.fixServerMachineDbid();
        // EnvCheck.fixServerMachineDbid has already run after all push attempts, whatever their
        // results, and this text is returned even when some pushes failed.
        return "更新完成";
    }

    /**
     * 修改rpc端口信息，不断累加
     * @param startPort
     * @return
     */
    public static boolean updateRpcPortMigration(int startPort){
        // Each eligible E10_MICRO service gets the next port in list order. Example: startPort
        // 20880 with three eligible services gives 20880, 20881 and 20882. Skipped gateway and
        // weaver-im entries use no port, but a missing catalina.sh or a failed request still uses
        // one.
        List<ServerInfo> infoList = ServerInfoManager
        .getInstance(ActionType.OTHER)
        .getAllServerInfos();
        // One try wraps the whole loop, so an exception thrown while handling any service ends the
        // numbering there; services after it keep their old ports, and true is still returned.
        try {
        if(null!=infoList&&infoList.size()>0){
            // port is local to this call, so each call starts again from startPort and numbers
            // from the first eligible service.
            int port = startPort;
            for(ServerInfo info:infoList){
                String serverType = info.getServertype();
                // Only servers whose type equals "E10_MICRO", ignoring case, take part; other
                // types neither receive nor consume a port.
                if(serverType.equalsIgnoreCase("E10_MICRO")){
                    String machineId = info.getMachineInfo().getId();
                    String installPath = info.getInstallPath();
                    // The trailing separator is removed so the joined paths have no doubled
                    // separator.
                    if(installPath.endsWith(File.separator)){
                        // Example: an install path "/opt/app/" on a "/" platform becomes
                        // "/opt/app", giving "/opt/app/bin/catalina.sh" below.
                        installPath = installPath.substring(0,installPath.length()-1);
                    }
                    // contains is a substring test, so any service name holding "gateway" is
                    // skipped, not only an exact match; skipped services leave port unchanged.
                    if(info.getServerName().contains("gateway")){
                        SystemMigrationLogger.info("网关服务不做rpc端口修改:"+info.getServerName());
                        continue;
                    }
                    if(info.getServerName().contains("weaver-im")){
                        SystemMigrationLogger.info("weaver-im不做rpc端口修改:"+info.getServerName());
                        continue;
                    }
                    //catalina.sh地址
                    String catalina_path = installPath+File.separator+"bin"+File.separator+"catalina.sh";
                    //修改端口
                    if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equalsIgnoreCase(machineId)){
                        // Locally the replace runs only when catalina.sh exists; the log line
                        // shows replaceRpc's boolean result.
                        if(new File(catalina_path).exists()){
                            SystemMigrationLogger.info("替换"+info.getIpPortServerName()+"对应的rpc端口:"+replaceRpc(port, catalina_path));
                        }
                    }else{
                        // The agent receives the port as an Integer together with the catalina.sh
                        // path built for its own machine.
                        Map<String,Object> paramMap = new HashMap<>();
                        paramMap.put("port", port);
                        paramMap.put("catalina_path",catalina_path);
                        //代理节点处理
                        String response = HttpClient.doPostSecurityByIp(
                            "MIGRATION_RPC_PORT", "e-monitor-robot-e10", info.getMachineInfo().getIp(),
                            paramMap, 2*60*1000, 1000*5);
                        // The request above passes 120,000 ms and 5,000 ms as its two numeric
                        // limits; the parsed reply does not affect the numbering.
                        JSONObject jsonObject = JSON.parseObject(response);
                    }
                    port++;
                }
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("整体修改rpc端口异常:"+e.toString());
        }
        // true is returned on every path, including after a caught exception.
        return true;
    }

    /**
     * Builds a single-entry map used as the lookup argument for getNacosDbConfig.
     */
    public static Map constMap(String key,String value){
        // A raw HashMap holds the single entry; in this class it is called with "serverId" and a
        // service id, or with "assignDatabase" and "commondb".
        Map map = new HashMap();
        map.put(key, value);
        return map;
    }
    /**
     * 获取mysql的用户
     * @return
     */
    public static String migrationGetMysqlUser(){
        // Collects distinct usernames from each E10_MICRO service plus commondb. They are joined
        // with a trailing comma: {"a","b"} gives "a,b," in HashSet order. An empty set gives "".
        UpDBUtils dbUtilsE10 = new  UpDBUtils();
        String dbtype = "";
        String reaultUser = "";
        // The HashSet drops duplicate usernames, so services sharing a database user contribute it
        // once; its iteration order decides the order in the result.
        Set<String> userSet = new HashSet<>();
        List<ServerInfo> infoList = ServerInfoManager
        .getInstance(ActionType.OTHER)
        .getAllServerInfos();
        // The loop runs directly on the list from getAllServerInfos, so that list must be non-null
        // here.
        for(ServerInfo info:infoList){
            // Types are compared after uppercasing, so "e10_micro" also matches; only those
            // services are asked for database settings.
            if(info.getServertype().toUpperCase().equals("E10_MICRO")){
                try {
                    // The database type is only logged.
                    dbtype = dbUtilsE10.getOrgindbtype(info.getId()).toLowerCase();
                    SystemMigrationLogger.info("数据库类型为:"+dbtype);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    SystemMigrationLogger.info("获取数据库类型抛出异常");
                }
                try {
                    // Each service's database settings are looked up by its id; an exception for
                    // one service is logged and the loop moves on to the next.
                    Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(
                        constMap("serverId",info.getId()));
                    String username = dbparamsMap.get("username");
                    SystemMigrationLogger.info("导出mysql用户:"+username);
                    // A missing "username" entry adds null to the set, and the join below writes
                    // it as "null,".
                    userSet.add(username);
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("获取该服务数据库信息异常:"+e.toString());
                }
            }
        }
        try {
            // The common database is added last; a user it shares with a service is not repeated.
            Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(
                constMap("assignDatabase","commondb"));
            String username = dbparamsMap.get("username");
            SystemMigrationLogger.info("导出mysql用户:"+username);
            userSet.add(username);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取公共库信息抛出异常:"+e.toString());
        }

        if(userSet.size()>0){
            for(String username:userSet){
                reaultUser = reaultUser+username+",";
            }
        }
        return reaultUser;
    }


    /**
     * 修改shutdown端口信息
     * @param startPort
     * @return
     */
    public static boolean updateShutDownPortMigration(int startPort){
        // Same numbering as the rpc ports, but only gateway is skipped here; weaver-im gets a
        // shutdown port.
        List<ServerInfo> infoList = ServerInfoManager
        .getInstance(ActionType.OTHER)
        .getAllServerInfos();
        // As in the rpc variant, one try covers the whole loop and true is returned even after an
        // exception.
        try {
        if(null!=infoList&&infoList.size()>0){
            int port = startPort;
            for(ServerInfo info:infoList){
                String serverType = info.getServertype();
                // Only services whose type equals "E10_MICRO", ignoring case, receive a shutdown
                // port.
                if(serverType.equalsIgnoreCase("E10_MICRO")){
                    String machineId = info.getMachineInfo().getId();
                    // A trailing separator is removed so the joined server.xml path has no doubled
                    // separator.
                    String installPath = info.getInstallPath();
                    if(installPath.endsWith(File.separator)){
                        installPath = installPath.substring(0,installPath.length()-1);
                    }
                    if(info.getServerName().contains("gateway")){
                        SystemMigrationLogger.info("网关服务不做rpc端口修改:"+info.getServerName());
                        continue;
                    }
                    //server.xml地址
                    String catalina_path = installPath+File.separator+"conf"+File.separator+"server.xml";
                    //修改端口
                    if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equalsIgnoreCase(machineId)){
                        // The variable keeps the name catalina_path but here holds
                        // conf/server.xml; the agent receives it under that same key. Locally, a
                        // missing server.xml writes nothing while the port still advances.
                        if(new File(catalina_path).exists()){
                            SystemMigrationLogger.info("替换"+info.getIpPortServerName()+"对应的shutdown端口:"+replaceShutDown(port, catalina_path));
                        }
                    }else{
                        // The request mirrors the rpc one and differs only in the
                        // "MIGRATION_SHUTDOWN_PORT" name passed with it.
                        Map<String,Object> paramMap = new HashMap<>();
                        paramMap.put("port", port);
                        paramMap.put("catalina_path",catalina_path);
                        //代理节点处理
                        String response = HttpClient.doPostSecurityByIp(
                            "MIGRATION_SHUTDOWN_PORT", "e-monitor-robot-e10", info.getMachineInfo().getIp(),
                            paramMap, 2*60*1000, 1000*5);
                        JSONObject jsonObject = JSON.parseObject(response);
                        // The parsed reply is logged here; a null reply parses to null and is
                        // logged as "null".
                        SystemMigrationLogger.info("对应的shutdown端口:"+jsonObject);
                    }
                    // Example: startPort 8005 with services A, a gateway and B in that order gives
                    // A 8005 and B 8006.
                    port++;
                }
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("整体修改rpc端口异常:"+e.toString());
        }
        return true;
    }
    


    /**
     * 替换shutdown端口
     * @param port
     * @param filePath
     * @return
     */
    public static boolean replaceShutDown(int port,String filePath){
        // The lazy ".*?" runs from "Server port=" to the first shutdown="SHUTDOWN" and does not
        // cross a line end, so both attributes must be on one line. Example with port 9005: Server
        // port="8005" shutdown="SHUTDOWN" becomes Server port="9005" shutdown="-1". After that
        // rewrite the text no longer matches, so a second run leaves the file unchanged.
        try {
        //读取文件为字符串
        String fileStr = ZookeeperService.readFileToString(filePath);
        //正则表达式获取端口号
        Pattern pattern = Pattern.compile("(Server port=).*?(shutdown=\"SHUTDOWN\")");
        Matcher m = pattern.matcher(fileStr);
        // Matches are found in the text read once, while each match triggers a full-file replace
        // of that exact text; identical Server lines are therefore all changed by the first call,
        // and later identical matches repeat a replace that finds nothing.
        while(m.find()){
            //获得原来shutdown端口配置信息
            String sourceStr = m.group();
            if(null!=sourceStr){
                //替换shutdown端口
                String targetStr = "Server port=\""+port+"\" shutdown=\"-1\"";
                // Logging happens per match, so a file without a Server line produces no log and
                // still returns true.
                SystemMigrationLogger.info("开始替换shutdown端口:"+filePath);
                replaceFileStr(filePath, sourceStr, targetStr);
            }
        }
        // true follows any finished loop, including one with no matches; only an exception inside
        // this try gives false, because replaceFileStr reports its own failures by returning false
        // rather than throwing.
        return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("替换rpc端口失败:"+e.toString());
        }
        return false;
    }

    /**
     * 替换catalina.sh rpc端口
     */
    public static boolean replaceRpc(int port, String filePath){
        // The match starts at "Ddubbo", not "-Ddubbo", so the leading dash stays in the file.
        // Everything from there up to "-Dweaver.deploy=private" on the same line is replaced, so
        // any option between them is dropped. Example with port 21000: "Ddubbo.protocol.port=20880
        // -Dweaver.framework.registrycenter.rpcport=20880 -Dweaver.deploy=private" becomes
        // "Ddubbo.protocol.port=21000 -Dweaver.framework.registrycenter.rpcport=21000
        // -Dweaver.deploy=private".
        try {
            //读取文件为字符串
            String fileStr = ZookeeperService.readFileToString(filePath);
            //正则表达式获取端口号
            Pattern pattern = Pattern.compile(
                "(Ddubbo.protocol.port=).*?(weaver.framework.registrycenter.rpcport=).*?(-Dweaver.deploy=private)");
            // The dots in the pattern are unescaped and match any character; the lazy gaps keep
            // each match to the shortest span on one line, from "Ddubbo" to the first
            // "-Dweaver.deploy=private" after the rpcport key.
            Matcher m = pattern.matcher(fileStr);
            // As in replaceShutDown, matching runs on the text read once while each replace
            // rewrites the file, so a catalina.sh that repeats the same option line is fully
            // changed by the first replace.
            while(m.find()){
                //获得原来rpc端口配置信息
                String sourceStr = m.group();
                if(null!=sourceStr){
                    //替换rpc端口
                    String targetStr = "Ddubbo.protocol.port="+port+" "+
                    "-Dweaver.framework.registrycenter.rpcport="+port+" "+"-Dweaver.deploy=private";
                    SystemMigrationLogger.info("开始替换rpc端口:"+filePath);
                    replaceFileStr(filePath, sourceStr, targetStr);
                }
            }
            // true is returned whether or not a match was found; a catalina.sh without these
            // options is left as it is.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("替换rpc端口失败:"+e.toString());
        }
        return false;
    }

    /**
     * @description 单机版本打包nacos信息
     * @param info
     * @param migratoon_uuid
     * @param nacosDataDir
     * @return
     */
    public static boolean packageStandAloneNacosData(ServerInfo info,String migratoon_uuid,String nacosDataDir){
        // Any exception from packaging is turned into false.
        try {
            // The migration uuid comes first and the ServerInfo second in this call;
            // ZipFolderService decides what is collected into nacosDataDir.
            return new ZipFolderService().standAloneNacosBak(migratoon_uuid, info,nacosDataDir);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * @description 导入单体的nacos信息
     * @param info
     * @param migrationUuid
     * @return
     */
    public static boolean importStandAloneNacos(ServerInfo info,String migrationUuid){
        // All instances sharing info's server name are imported, not only info itself.
        String serverName = info.getServerName();
        // The lookup is by name, so every instance sharing info's server name is handled in this
        // call, in list order.
        List<ServerInfo> infoList = ServerInfoManager
        .getInstance(ActionType.OTHER)
        .getServerInfosByServerName(serverName);
        // No instance under that name returns false, which fixNacosPropertiesByStandAlone counts
        // as a failed import.
        if(infoList==null||infoList.size()<1){
            SystemMigrationLogger.info("importStandAloneNacos--->找不到对应的服务:"+serverName);
            return false;
        }
        //只导入根路径下的文件，不导入子文件夹内容
        boolean resultCopyFlag = true;
        for(ServerInfo serverInfo:infoList){
            // Despite its name this is the destination: the instance's live config-center folder
            // that receives the prepared files.
            String sourceNacosPath = serverInfo.getInstallPath()+File.separator+
            "webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"
            +File.separator+"weaver"+File.separator+"config"+
            File.separator+"config-center";
            // intunifyauth-backserver reads its files straight from WEB-INF/classes instead of
            // config-center.
            if(serverInfo.getServerName().contains("intunifyauth-backserver")){
                sourceNacosPath = serverInfo.getInstallPath()+File.separator+
                "webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes";
            }

            // The prepared files come from "nacosData" for "E10" and from "nacosData_<name>"
            // otherwise, the same folders the standalone rewriters edit.
            String nacosPropertiesPath=ZipFolderService.MIGRATION_DIR+File.separator+
            migrationUuid+File.separator+"nacosData";
            if(!serverInfo.getServerName().equals("E10")){
                nacosPropertiesPath=ZipFolderService.MIGRATION_DIR+File.separator+
                migrationUuid+File.separator+"nacosData_"+serverInfo.getServerName();
            }
            File handleAlreadyDir = new File(nacosPropertiesPath);
            // A missing or empty prepared folder is an error only for E10. For any other service
            // it returns true at once, which also skips the remaining instances of that name.
            if(!handleAlreadyDir.exists()){
                if(serverInfo.getServerName().equals("E10")){
                    SystemMigrationLogger.info("处理后的nacos文件找不到:"+nacosPropertiesPath);
                    return false;
                }else{
                    SystemMigrationLogger.info("除了E10服务必须有配置文件，其他服务不强制要求必须有，没有则不导入。");
                    return true;
                }
            }
            // An existing but empty prepared folder is treated the same as a missing one.
            if(handleAlreadyDir.listFiles().length<1){
                if(serverInfo.getServerName().equals("E10")){
                    SystemMigrationLogger.info("处理后的nacos文件找不到:"+nacosPropertiesPath);
                    return false;
                }else{
                    SystemMigrationLogger.info("除了E10服务必须有配置文件，其他服务不强制要求必须有，没有则不导入。");
                    return true;
                }
            }
            //有config-center
            File configerCenter = new File(nacosPropertiesPath+File.separator+"config-center");
            //存在非空的config-center文件夹时，从该文件夹导入
            if(null!=configerCenter&&
            configerCenter.exists()&&
            configerCenter.isDirectory()&&
            configerCenter.listFiles().length>0){
                // From here on the files come from that subfolder; the root files beside it are
                // not imported.
                handleAlreadyDir = configerCenter;
            }

            String ip = serverInfo.getMachineInfo().getIp();
            // As elsewhere in this class, the literal machine id decides between a direct file
            // copy and an agent upload.
            if(serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                //将文件放到对应路径下
                File dir = new File(sourceNacosPath);
                // The destination folder is not created here; if it is missing or not a directory,
                // the whole import returns false at once, before any later instance.
                if(dir.exists()&&dir.isDirectory()){
                    boolean copyFlag;
                    for(File fi:handleAlreadyDir.listFiles()){
                        // Each file keeps its own name in the destination folder.
                        String fileName = fi.getName();
                        String sourceFilePath = fi.getAbsolutePath();
                        String destFilePath = sourceNacosPath+File.separator+fileName;
                        // A failed copy is remembered in resultCopyFlag, but the other files are
                        // still copied.
                        copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                        if(!copyFlag){
                            resultCopyFlag = copyFlag;
                        }
                    }
                }else{
                    SystemMigrationLogger.info(sourceNacosPath+"找不到");
                    return false;
                }
            }else{
                //传输到对应节点中
                List<String> uploadList = new ArrayList<>();
                // Only file paths are collected here; the agent call below sends them together
                // with the destination folder path.
                for(File fi:handleAlreadyDir.listFiles()){
                    uploadList.add(fi.getAbsolutePath());
                }
                // Files go to the agent on that ip, and the first failed upload returns false
                // immediately.
                String resp = HttpClient.postUpdateSecurity(ip,
                    false,
                    sourceNacosPath,
                    uploadList);
                SystemMigrationLogger.info("resp:"+resp);
                // parseRs treats only a JSON status of 1 as success.
                boolean flag = parseRs(resp);
                SystemMigrationLogger.info("整改后的nacos信息传输结果:"+flag);
                if(!flag){
                    return flag;
                }
                
            }
        }
        // true only if every local copy succeeded; remote instances that got this far all reported
        // success.
        return resultCopyFlag;
    }

    /**
     * Success only when "status" is exactly 1. A null reply, non-JSON text or a missing status
     * (the unboxing throws) all end as false.
     */
    private static boolean parseRs(String resp) {
        try {
            if(resp == null){
                return false;
            }
            // A status sent as the text "1" is converted by getInteger and counts as success as
            // well.
            JSONObject obj = JSON.parseObject(resp);
            if(obj.getInteger("status") == 1){ 
                return true;
            }else{ 
                return false;
            }
        } catch (Exception e) { 
            return false;
        }
    }

    /**
     * @description 获取历史common-case-core文件中的nginx信息
     * @return
     */
    public static String getSourceCommonCaseCoreNginx(String migrationUuid){
        String lastNginx = "";
        // Only the shared "nacosData" folder is read, in standalone mode too.
        String commonCaseCoreFile = ZipFolderService.MIGRATION_DIR+File.separator+
        migrationUuid+File.separator+"nacosData"+File.separator+"weaver-common-cas-core.properties";
        if(new File(commonCaseCoreFile).exists()){
            Properties prop  = PropUtil.getProperties(new File(commonCaseCoreFile));
            try {
                 String hostUrl = prop.getProperty("weaver.cas.client.host.url");
                 SystemMigrationLogger.info("hostUrl--->getSourceCommonCaseCoreNginx："+hostUrl);
                 if(null!=hostUrl&&hostUrl.length()>0&&hostUrl.contains("http://")){
                     lastNginx = hostUrl.replaceAll("http://","");
                     SystemMigrationLogger.info("解析获取到的lastNginx："+lastNginx);
                 }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("获取Source Nginx信息异常"+e.toString());
            }
        }else{
            SystemMigrationLogger.info("获取不到common-case-core文件存在:"+commonCaseCoreFile);
        }
        // An empty result tells the callers to skip the extra cas-core replace.
        return lastNginx;
    }

    /**
     * @description 单体环境修改配置信息
     * @return
     */
    public static boolean fixNacosPropertiesByStandAlone(String migrationUuid,String type,String sourceStr,String targetStr){
        // Only a failed import sets this to false; all other failures are logged and skipped.
        boolean resultFlag = true;
        //获取所有服务，遍历服务，打包各服务的nacos数据到当前的迁移路径下
        List<ServerInfo> serverInfoList = ServerInfoManager
        .getInstance(ActionType.OTHER)
        .getAllServerInfos();
        // An empty or missing service list returns false before any folder is touched.
        if(null==serverInfoList||serverInfoList.size()<1){
            return false;
        }
        //微服务的nacos备份所需要的路径,先抓E10的
        Set<ServerInfo> infoList = new LinkedHashSet<>();
        // "E10" entries are taken whatever their type; the next loop adds E10_MICRO services other
        // than "E10", so "E10" comes first and is not added twice by name.
        for(ServerInfo info:serverInfoList){
            if(info.getServerName().equals("E10")){
                infoList.add(info);
            }
        }
        //再抓其他微服务的
        for(ServerInfo info:serverInfoList){
            if(info.getServertype().equalsIgnoreCase("E10_MICRO")&&!info.getServerName().equals("E10")){
                infoList.add(info);
            }
        }
        //判断是否只修改数据库文件中的信息
        if(null!=type&&"replaceDBMsgNacos".equals(type)){
           // Both strings must be longer than one character. Otherwise even "replaceDBMsgNacos"
           // falls through to the full re-package branch below.
           if(null!=sourceStr&&null!=targetStr&&sourceStr.length()>1&&targetStr.length()>1){
                //替换connection_db中目标IP数据库信息
                updateConnectionDb(targetStr, sourceStr);
                //遍历nacosDir下的所有配置文件，做替换处理
                for(ServerInfo info:infoList){   
                // This branch only reworks folders packaged earlier; it does not call
                // packageStandAloneNacosData.
                String nacosPropertiesPath=ZipFolderService.MIGRATION_DIR+File.separator+
                migrationUuid+File.separator+"nacosData";
                if(!info.getServerName().equals("E10")){
                    nacosPropertiesPath=ZipFolderService.MIGRATION_DIR+File.separator+
                    migrationUuid+File.separator+"nacosData_"+info.getServerName();
                }
                File nacosFileDir = new File(nacosPropertiesPath);
                if(!nacosFileDir.exists()||!nacosFileDir.isDirectory()){
                    SystemMigrationLogger.info("找不到备份下来的properties文件,停止导入nacos信息");
                    // continue skips the weaver.properties step and the import for this service,
                    // and resultFlag stays unchanged.
                    continue;
                }
                //批量更新文件
                File[] nacosArr = nacosFileDir.listFiles();
                for(File file:nacosArr){
                    if(file.isFile()){
                        try {
                            //修复系统中失效的配置信息
                            fixMissConfigKey(file);
                            // fixMissConfigKey runs first, so its rewrites land before the plain
                            // source-to-target replace.
                            replaceFileStr(file.getAbsolutePath(), sourceStr, targetStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("批量替換文件内容异常:"+e.toString()+"///fileName:"+file.getName());
                        }
                    }
                } 

                // The service's own machine ip and server port are written into its
                // weaver.properties.
                boolean flag  = standAlondHandlerWeaverProperties(info.getMachineInfo().getIp(), info.getServerport(),migrationUuid,info.getServerName());
                // A weaver.properties failure for intunifyauth-backserver is not logged; it never
                // affects resultFlag.
                if(!flag&&!info.getServerName().contains("intunifyauth-backserver")){
                    SystemMigrationLogger.info("处理单体nacos的weaver.properties文件失败:"+info.getIpPortServerName());
                }
                boolean importFlag = importStandAloneNacos(info, migrationUuid);
                if(!importFlag){
                    SystemMigrationLogger.info("处理单体nacos的properties文件失败:"+info.getIpPortServerName());
                    resultFlag = false;
                }
            }
           }else{
            // This branch runs for "replaceDBMsgNacos" when either string is null or at most one
            // character long; it repeats the full flow used for other types and does not touch
            // connection_db.
            for(ServerInfo info:infoList){
                //将nacos信息给抓取下来处理
                SystemMigrationLogger.info("处理单体环境naocs信息推送，第一步，打包nacos信息到nacosData路径下");
                // This folder is built from EnvCheck.emonitorRootPath, but later steps read it
                // back through ZipFolderService.MIGRATION_DIR. Both must name the same folder, or
                // the import will not find the packaged files.
                String nacosDataDir = EnvCheck.emonitorRootPath+"migration"+File.separator+
                migrationUuid+File.separator+"nacosData";
                if(!info.getServerName().equals("E10")){
                    nacosDataDir = EnvCheck.emonitorRootPath+"migration"+File.separator+
                    migrationUuid+File.separator+"nacosData_"+info.getServerName();
                }
                // weaver-im-leveldb is skipped entirely, so nothing is packaged or imported for
                // it.
                if(info.getServerName().contains("weaver-im-leveldb")){
                    SystemMigrationLogger.info("单体leveledb不需要处理文件");
                    continue;
                }
                //发送打包nacos信息请求
                boolean  acquireNacosFileFlag = packageStandAloneNacosData(info,migrationUuid,nacosDataDir);
                // A failed packaging skips only this service without changing resultFlag, so the
                // method may still return true.
                if(!acquireNacosFileFlag){
                    SystemMigrationLogger.info("处理单体环境naocs第一步失败，未成功收集到nacosData数据："+nacosDataDir);
                    continue;
                }
                //第二步，对文件进行替换处理
                SystemMigrationLogger.info("开始处理单体环境nacos第二步,替换其中的配置信息:"+info.getServerName());
                boolean replaceFileMsgFlag = false;
                // E10 goes through fixNacosProperties on "nacosData". Every other service is
                // rewritten in its own "nacosData_<name>" folder.
                if(info.getServerName().equals("E10")){
                    try {
                        // fixNacosProperties reads "nacosData" under
                        // ZipFolderService.MIGRATION_DIR and, when NacosService.isStandAlone() is
                        // true, returns before pushing anything.
                        replaceFileMsgFlag = fixNacosProperties(migrationUuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("处理单体环境第二步，替换配置信息报错:"+e.toString());
                        // An exception here ends the whole run and leaves later services
                        // unprocessed; a plain false result only skips this service.
                        return false;
                    }
                }else{
                    try {
                        replaceFileMsgFlag = standAlonePropertiesHandler(nacosDataDir,migrationUuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("处理单体环境第二步，替换配置信息报错:"+e.toString()+"nacosDataDir："+nacosDataDir);
                        return false;
                    }
                }
                // A false rewrite result skips both the weaver.properties step and the import for
                // this service.
                if(!replaceFileMsgFlag){
                    SystemMigrationLogger.info("处理单体环境第二步，替换配置信息失败nacosDataDir："+nacosDataDir);
                    continue;
                }

                //第三步把替换完成的nacos放到对应E10的路径下，nacosDataDir
                SystemMigrationLogger.info("第三步单体环境把替换完成的nacos放到对应E10的路径下nacosDataDir:"+nacosDataDir);
                //单体环境下还需要处理weaver.properties文件
                boolean flag  = standAlondHandlerWeaverProperties(info.getMachineInfo().getIp(), info.getServerport(),migrationUuid,info.getServerName());
                // A weaver.properties failure is only logged; the import below still runs.
                if(!flag){
                    SystemMigrationLogger.info("处理单体nacos的weaver.properties文件失败:"+info.getIpPortServerName()+"nacosDataDir："+nacosDataDir);
                }
                // Only an import failure changes the method's result.
                boolean importFlag = importStandAloneNacos(info, migrationUuid);
                if(!importFlag){
                    SystemMigrationLogger.info("处理单体nacos的properties文件失败:"+info.getIpPortServerName());
                    resultFlag = false;
                }  
            }
           }
        }else{
            // Any type other than "replaceDBMsgNacos", null included, takes this branch; its steps
            // match the short-string branch above.
            for(ServerInfo info:infoList){
                //将nacos信息给抓取下来处理
                SystemMigrationLogger.info("处理单体环境naocs信息推送，第一步，打包nacos信息到nacosData路径下");
                String nacosDataDir = EnvCheck.emonitorRootPath+"migration"+File.separator+
                migrationUuid+File.separator+"nacosData";
                if(!info.getServerName().equals("E10")){
                    nacosDataDir = EnvCheck.emonitorRootPath+"migration"+File.separator+
                    migrationUuid+File.separator+"nacosData_"+info.getServerName();
                }
                if(info.getServerName().contains("weaver-im-leveldb")){
                    SystemMigrationLogger.info("单体leveledb不需要处理文件");
                    continue;
                }
                //发送打包nacos信息请求
                boolean  acquireNacosFileFlag = packageStandAloneNacosData(info,migrationUuid,nacosDataDir);
                if(!acquireNacosFileFlag){
                    SystemMigrationLogger.info("处理单体环境naocs第一步失败，未成功收集到nacosData数据："+nacosDataDir);
                    continue;
                }
                //第二步，对文件进行替换处理
                SystemMigrationLogger.info("开始处理单体环境nacos第二步,替换其中的配置信息:"+info.getServerName());
                boolean replaceFileMsgFlag = false;
                if(info.getServerName().equals("E10")){
                    try {
                        replaceFileMsgFlag = fixNacosProperties(migrationUuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("处理单体环境第二步，替换配置信息报错:"+e.toString());
                        return false;
                    }
                }else{
                    try {
                        replaceFileMsgFlag = standAlonePropertiesHandler(nacosDataDir,migrationUuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("处理单体环境第二步，替换配置信息报错:"+e.toString()+"nacosDataDir："+nacosDataDir);
                        return false;
                    }
                }
    
                if(!replaceFileMsgFlag){
                    SystemMigrationLogger.info("处理单体环境第二步，替换配置信息失败nacosDataDir："+nacosDataDir);
                    continue;
                }
    
                //第三步把替换完成的nacos放到对应E10的路径下，nacosDataDir
                SystemMigrationLogger.info("第三步单体环境把替换完成的nacos放到对应E10的路径下nacosDataDir:"+nacosDataDir);
                //单体环境下还需要处理weaver.properties文件
                boolean flag  = standAlondHandlerWeaverProperties(info.getMachineInfo().getIp(), info.getServerport(),migrationUuid,info.getServerName());
                if(!flag){
                    SystemMigrationLogger.info("处理单体nacos的weaver.properties文件失败:"+info.getIpPortServerName()+"nacosDataDir："+nacosDataDir);
                }
                boolean importFlag = importStandAloneNacos(info, migrationUuid);
                if(!importFlag){
                    SystemMigrationLogger.info("处理单体nacos的properties文件失败:"+info.getIpPortServerName());
                    resultFlag = false;
                }  
            }
        }
        return resultFlag;
    }

    /**
     * Sets the deployment host and port keys in one service's prepared weaver.properties. Example:
     * ip "hostA" and port "8080" write weaver.deploy.server.host=hostA and
     * weaver.deploy.server.port=8080.
     */
    public static boolean standAlondHandlerWeaverProperties(String ip,String port,String migrationUuid,String servername){
        // A missing weaver.properties counts as success. A null ip or port makes setProperty
        // throw, and that gives false.
        String nacosPropertiesPath=ZipFolderService.MIGRATION_DIR+File.separator+
        migrationUuid+File.separator+"nacosData"+File.separator+"weaver.properties";
        // Only "E10" uses the shared folder; every other server name has its own
        // "nacosData_<name>" folder.
        if(!servername.equals("E10")){
            nacosPropertiesPath=ZipFolderService.MIGRATION_DIR+File.separator+
            migrationUuid+File.separator+"nacosData_"+servername+File.separator+"weaver.properties";
        }

        // A missing file returns true, so fixNacosPropertiesByStandAlone logs no failure for
        // services without weaver.properties.
        File nacosFile = new File(nacosPropertiesPath);
        if(!nacosFile.exists()){
            SystemMigrationLogger.info("找不到weaver.properties文件,不做处理"+nacosPropertiesPath);
            return true;
        }
        boolean flag = false;
        try {
            Properties prop = PropUtil.getProperties(nacosFile);
            prop.setProperty("weaver.deploy.server.host",ip);
            prop.setProperty("weaver.deploy.server.port",port);
            SystemMigrationLogger.info("处理weaver.properties文件中的地weaver.deploy.server.host:"+ip+"//weaver.deploy.server.port:"+port);
            // The Properties entries are copied into a HashMap for PropUtil, and its boolean
            // becomes the result.
            flag = PropUtil.putSafeObjectProperties(nacosPropertiesPath, 
            new HashMap<>(prop));
            SystemMigrationLogger.info("处理weaver.properties文件结果:"+flag);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理weaver.properties文件异常:"+e.toString());
        }
        return flag;
    }

    public static String readFileToString(String fileName){
        // Each line is re-joined with "\n", so "\r" from CRLF files is dropped and the "...(\\n)"
        // patterns also match the last line. Reading stops once only whitespace remains, so
        // trailing blank lines are left out. A missing file yields "".
        StringBuilder sb = new StringBuilder();
         try {
            // Scanner(File) decodes with the platform default charset, like the FileReader in
            // replaceFileStr.
            Scanner scanner = new Scanner(new File(fileName));
            while(scanner.hasNext()){
               sb.append(scanner.nextLine()).append("\n");
            }
            scanner.close();
         } catch (FileNotFoundException e) {
            e.printStackTrace();
         }
         return sb.toString();
    }
    /**
     * @description 单体环境单独处理properties
     * @param nacosPropertiesPath
     * @return
     */
    public static boolean standAlonePropertiesHandler(String nacosPropertiesPath,
    String migration_uuid){
        
        //读取数据库中上次配置的nginx数据
        String lastNginxUrl = mapper.getLastNginxUrl();
        // An absent stored address stops everything, but an empty one is allowed; the nginx
        // replace further down then skips the stored-address step.
        if(null==lastNginxUrl){
            SystemMigrationLogger.info("无法获取历史nginx信息，停止导入nacos数据操作");
            return false;
        }
        // 读取目标环境的Nginx信息
        List<Map<String,Object>> mapList = AroundServerManager
        .getInstance()
        .queryByType("nginx");
        // At least one nginx row in around_server is required.
        if(null==mapList||mapList.size()<1){
            SystemMigrationLogger.info("无法获取当前nginx地址，停止导入nacos信息");
            return false;
        }
        SystemMigrationLogger.info("nacosPropertiesPath："+nacosPropertiesPath);
        //历史common-case-core文件中的nginx信息
        String commonCaseLastNginxUrl = getSourceCommonCaseCoreNginx(migration_uuid);
        // When the cas-core host equals the stored nginx address, it is dropped so the same
        // replacement is not run twice.
        if(null!=commonCaseLastNginxUrl&&commonCaseLastNginxUrl.length()>0){
            // The two addresses must be identical text for the cas-core value to be dropped.
            if(lastNginxUrl.length()>0&&lastNginxUrl.equals(commonCaseLastNginxUrl)){
                commonCaseLastNginxUrl=null;
            }
        }
        String nowNginxUrl = ""; 
        //默认nginx只有一个，取最后一条记录
        for(Map<String,Object> map:mapList){
            // Example: rows hostA:80 and hostB:8080 give "hostB:8080". A missing ip or port
            // becomes the text "null".
            String ip = map.get("ip")+"";
            String port = map.get("port")+"";
            nowNginxUrl=ip+":"+port;
        }
        File nacosFileDir = new File(nacosPropertiesPath);
        // nacosPropertiesPath is the per-service folder that fixNacosPropertiesByStandAlone passes
        // in.
        if(!nacosFileDir.exists()||!nacosFileDir.isDirectory()){
            SystemMigrationLogger.info("找不到配置文件的文件夹"+nacosPropertiesPath);
            return false;
        }
        //批量更新文件
        File[] nacosArr = nacosFileDir.listFiles();
        // initAroundPropMap fills NacosService.aroundPropMap, which is only checked for being
        // non-empty here. An empty map stops the whole rewrite with false.
        new NacosService().initAroundPropMap();
        Map<String, String>  aroundPropMap = NacosService.aroundPropMap;
        boolean rabbitmqFlag,mongodbFlag,kafkaFlag,zkFlag,esFlag,redisFlag;
        if(null!=aroundPropMap&&aroundPropMap.size()>=1){
            SystemMigrationLogger.info("lastNginxUrl:"+lastNginxUrl+"//nowNginxUrl:"+nowNginxUrl);
            // Each regular file goes through every step below in turn; name-guarded steps touch
            // only matching files, while fixMissConfigKey, the nginx replace and the around-server
            // rewrites run on all of them.
            for(File file:nacosArr){
                if(file.isFile()){
                    //weaver-ecode-service.properties 特殊处理
                    if(file.getName().contains("weaver-ecode-service.properties")){
                        //读取文件为字符串
                        String fileStr = readFileToString(file.getAbsolutePath());
                        //正则表达式匹配配置行
                        Pattern pattern = Pattern.compile("(weaver.ecode.service.url=).*?(\\n)");
                        Matcher m = pattern.matcher(fileStr);
                        while(m.find()){
                            //原配置行
                            String sourceStr = m.group();
                            if(null!=sourceStr){
                                //替换为当前nginx地址
                                boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "weaver.ecode.service.url=http://"+nowNginxUrl+"\n");
                                if(!flag){
                                    SystemMigrationLogger.info("替换weaver-ecode-service.properties新增文件内容失败");
                                }
                            }
                        }
                    }
                    //处理weaver-common-cas-core.properties
                    if(file.getName().contains("weaver-common-cas-core.properties")){
                        Properties properties = PropUtil.getProperties(file);
                        String linkAddress = "http://"+nowNginxUrl;
                        properties.setProperty("weaver.cas.private.single.custom.domains", linkAddress);
                        PropUtil.putSafeObjectProperties(file.getAbsolutePath(), 
                        new HashMap<>(properties));
                    }
                    //处理weaver-im.properties
                    if(file.getName().contains("weaver-im.properties")){
                        // listEntity yields the "weaver-im" distribution entries; with none, the
                        // file keeps its server list as it is.
                        List<MigrationDistributeEntity> entityList = listEntity();
                        if(null!=entityList&&entityList.size()>0){
                            SystemMigrationLogger.info("开始处理weaver.im.server.list-->"+file.getAbsolutePath());
                            //先处理源配置，注释掉 weaver.im.server.list
                            boolean imFlagDis = replaceFileStr(file.getAbsolutePath(), "weaver.im.server.list", "#weaver.im.server.list");
                            // The replace just done is plain and global, so old indexed lines such
                            // as "weaver.im.server.list[0]=..." were turned into comments as well.
                            SystemMigrationLogger.info("注释掉原来的weaver.im.server.list信息:"+imFlagDis);
                            //设置数组到weaver-im.properties
                            Map<String,Object> pushNacosPropMap = new HashMap<>();
                            int i = 0;
                            for(MigrationDistributeEntity entity:entityList){
                                // Indexes follow entity order. Example: entries with ips A and B
                                // give weaver.im.server.list[0]=A and weaver.im.server.list[1]=B.
                                pushNacosPropMap.put("weaver.im.server.list["+(i++)+"]",entity.getIp());
                            }
                            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), pushNacosPropMap);
                        }
                    }
                    //weaver.properties
                    if(file.getName().equals("weaver.properties")){
                        //读取文件为字符串
                        try {
                            // Here the file name must equal "weaver.properties" exactly;
                            // fixNacosProperties accepts any name containing it.
                            String fileStr = readFileToString(file.getAbsolutePath());
                            //正则表达式匹配配置行
                            SystemMigrationLogger.info("开始替换weaver.properties文件内容primary.domain:"+fileStr);
                            // This pattern does not catch the dataMap key, because in
                            // "weaver.dataMap[primary.domain]=" a "]" stands between the name and
                            // "="; the second pattern below handles that key.
                            Pattern pattern = Pattern.compile("(primary.domain=).*?(\\n)");
                            Matcher m = pattern.matcher(fileStr);
                            while(m.find()){
                                //原配置行
                                String sourceStr = m.group();
                                if(null!=sourceStr){
                                    //替换为当前nginx地址
                                    boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "primary.domain=http://"+nowNginxUrl+"\n");
                                    if(!flag){
                                        SystemMigrationLogger.info("替换weaver.properties新增文件内容失败");
                                    }
                                }
                            }
                            //weaver.dataMap[primary.domain]
                            pattern = Pattern.compile("(weaver.dataMap\\[primary.domain\\]=).*?(\\n)");
                            SystemMigrationLogger.info("开始替换weaver.properties文件内容weaver.dataMap[primary.domain]:"+fileStr); 
                            // The matcher runs on the text read before the first replacements;
                            // those did not change dataMap lines, so the old text still matches
                            // the file.
                            m = pattern.matcher(fileStr);
                            while(m.find()){
                                //原配置行
                                String sourceStr = m.group();
                                if(null!=sourceStr){
                                    //替换为当前nginx地址
                                    boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "weaver.dataMap[primary.domain]=http://"+nowNginxUrl+"\n");
                                    if(!flag){
                                        SystemMigrationLogger.info("替换weaver.properties新增文件内容失败");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("替换weaver.properties中weaver.dataMap[primary.domain]配置失败:"+e.toString());
                        }
                    }
                    //更新weaver-cache.properties的redis配置信息
                    if(file.getName().equals("weaver-cache.properties")&&checkRedisCluster().equals("sucess")){
                        // checkRedisCluster is queried only for this file name, because && stops
                        // at a false name test; its no-rows message is not "sucess", so this block
                        // is skipped then too.
                        try {
                            SystemMigrationLogger.info("redis集群模式，新增sentinal的配置");
                            Properties properties = PropUtil.getProperties(file);
                            String value = properties.getProperty("weaver.cache.layering-cache.redis.cluster");
                            if(null!=value&&value.length()>0){
                                // This runs before modifyNacosConfig("redis") further down, so the
                                // sentinel nodes copy the cluster value as it stands before the
                                // redis rewrite; the master name is the fixed text "mymaster".
                                properties.setProperty("weaver.cache.redis.sentinel.nodes",value);
                                properties.setProperty("weaver.cache.redis.sentinel.master","mymaster");
                                PropUtil.putSafeObjectProperties(file.getAbsolutePath(), 
                                new HashMap<>(properties));
                                SystemMigrationLogger.info("集群环境，新增sentinal的配置成功---");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("替换weaver-cache.properties中redis配置失败:"+e.toString());
                        }
                    }
                    if(file.getName().equals("weavre-im-base.properties")){
                        //处理HTTPS_WEAPP_ENV
                        SystemMigrationLogger.info("开始处理weavre-im-base.properties文件中HTTPS_WEAPP_ENV配置--->"+"http://"+nowNginxUrl);
                        try {
                            Properties properties = PropUtil.getProperties(file);
                            properties.setProperty("HTTPS_WEAPP_ENV","http://"+nowNginxUrl);
                            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), 
                            new HashMap<>(properties));
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("替换weavre-im-base.properties中HTTPS_WEAPP_ENV配置失败:"+e.toString());
                        }
                    }
                    //修复失效配置并替换nginx
                    fixMissConfigKey(file);
                    // With an empty stored address the && skips the replace and the flag starts
                    // false. Example: lastNginxUrl "hostA:80" and nowNginxUrl "hostB:8080" change
                    // every "hostA:80" in the file.
                    boolean nginxFlag = lastNginxUrl.length()>0&&replaceFileStr(file.getAbsolutePath(), lastNginxUrl, nowNginxUrl);
                    //历史文件common-case-core.properties配置的nginx地址
                    if(null!=commonCaseLastNginxUrl&&commonCaseLastNginxUrl.length()>0){
                        // nginxFlag keeps only the result of this second replace when it runs.
                        nginxFlag = replaceFileStr(file.getAbsolutePath(), commonCaseLastNginxUrl, nowNginxUrl);
                    }
                    if(!nginxFlag){
                        SystemMigrationLogger.info("nginx--Url未替换成功");
                    }
                    //替换rabbitmq
                    rabbitmqFlag = modifyNacosConfig("rabbitmq", file);
                    //替换mongodb
                    mongodbFlag = modifyNacosConfig("mongodb", file);
                    //kafka不做替换
                    kafkaFlag = true;
                    //zk不做替换
                    zkFlag = true;
                    //替换ES
                    esFlag = modifyNacosConfig("elasticsearch", file);
                    //替换redis
                    redisFlag = modifyNacosConfig("redis", file);
                    // Each modifyNacosConfig call rereads the file, so it sees what the earlier
                    // steps wrote; a failed type is only logged and the loop goes on.
                    if((redisFlag)&&(mongodbFlag)&&(kafkaFlag)&&
                    (rabbitmqFlag)&&(esFlag)&&(zkFlag)
                    ){}else{
                        SystemMigrationLogger.info("有配置修改异常:"+file.getName());
                        SystemMigrationLogger.info("rabbitmqFlag:"+rabbitmqFlag+"//mongodbFlag:"+mongodbFlag
                        +"////kafkaFlag:"+kafkaFlag+"//esFlag:"+esFlag
                        +"//zkFlag:"+zkFlag+"//redisFlag:"+redisFlag);
                    }
                }
            } 
        }else{
            SystemMigrationLogger.info("获取不到需要修改的周边服务信息");
            return false;
        }
        // Reaching here returns true even if individual files logged failures; only a missing
        // stored address, missing nginx rows, a missing folder or an empty aroundPropMap give
        // false.
        return true;
    }

    /**
     * @description 获取weaver-im的分发信息
     * @return
     */
    public static List<MigrationDistributeEntity> listEntity(){
        // Keeps only entries named exactly "weaver-im", in their original order, which sets the
        // list indexes.
        List<MigrationDistributeEntity> listEntity = new ArrayList<>();
        // MigrationService.distributeEntities is a static list read as it is; each entry needs a
        // non-null server name for the equals test.
        for(MigrationDistributeEntity entity:MigrationService.distributeEntities){
            String serverName = entity.getServerName();
            if(serverName.equals("weaver-im")){
                listEntity.add(entity);
            }
        }
        return listEntity;
    }



     /**
     * @description 新机器如果发现有ELK配置信息，则统一修改成本机
     */
    public static void handleELKConfig(String migration_uuid){

        // The front-monitor and architecture files are read from the shared "nacosData" folder in
        // both modes.
        String frontMonitorProp = ZipFolderService.MIGRATION_DIR+File.separator+
        migration_uuid+File.separator+"nacosData"+File.separator+"weaver-front-monitor-service.properties";
        SystemMigrationLogger.info("开始处理ELK配置weaver-front-monitor-service.properties");
        File frontMonitorFile = new File(frontMonitorProp);
        if(frontMonitorFile.exists()&&frontMonitorFile.isFile()){
            Properties properties = PropUtil.getProperties(frontMonitorFile);
            String esServerIp = properties.getProperty("weaver.performance.es.server.ip");
            String frontMonitorEsServerIp = properties.getProperty("weaver.front.monitor.es.server.ip");
            SystemMigrationLogger.info("开始处理ELK配置esServerIp:"+esServerIp+"//frontMonitorEsServerIp:"+frontMonitorEsServerIp);
            if(null!=esServerIp&&esServerIp.length()>0){
                properties.setProperty("weaver.performance.es.server.ip","127.0.0.1");
                properties.setProperty("weaver.front.monitor.es.server.ip","127.0.0.1");
                PropUtil.putSafeObjectProperties(frontMonitorProp, new HashMap<>(properties));
            }
            if(null!=frontMonitorEsServerIp&&frontMonitorEsServerIp.length()>0){
                properties.setProperty("weaver.front.monitor.es.server.ip","127.0.0.1");
                PropUtil.putSafeObjectProperties(frontMonitorProp, new HashMap<>(properties));
            }
        }
        String architectureProp = ZipFolderService.MIGRATION_DIR+File.separator+
        migration_uuid+File.separator+"nacosData"+File.separator+"weaver-architecture-service.properties";
        SystemMigrationLogger.info("开始处理ELK配置weaver-architecture-service.properties");
        File architectureFile = new File(architectureProp);
        if(architectureFile.exists()&&architectureFile.isFile()){
            Properties properties = PropUtil.getProperties(architectureFile);
            String esServerIp = properties.getProperty("weaver.architecture.es.server.ip");
            SystemMigrationLogger.info("开始处理ELK配置esServerIp:"+esServerIp);
            // Only a non-empty existing value is replaced; otherwise the file is not written.
            if(null!=esServerIp&&esServerIp.length()>0){
                properties.setProperty("weaver.architecture.es.server.ip","127.0.0.1");
                PropUtil.putSafeObjectProperties(architectureProp, new HashMap<>(properties));
            }
        }
        //处理weaver-im的ES信息
        String weaverImProp = ZipFolderService.MIGRATION_DIR+File.separator+
        migration_uuid+File.separator+"nacosData"+File.separator+"weaver-im.properties";
        String weaverFinxImProp = ZipFolderService.MIGRATION_DIR+File.separator+
        migration_uuid+File.separator+"nacosData"+File.separator+"weaver-im-fix.properties";
        SystemMigrationLogger.info("开始处理ELK配置weaver-im.properties");
        SystemMigrationLogger.info("开始处理ELK配置weaver-im-fix.properties");
        // Standalone setups keep the weaver-im files under "nacosData_weaver-im".
        if(NacosService.isStandAlone()){
            weaverImProp = ZipFolderService.MIGRATION_DIR+File.separator+
            migration_uuid+File.separator+"nacosData_weaver-im"+File.separator+"weaver-im.properties";
            weaverFinxImProp = ZipFolderService.MIGRATION_DIR+File.separator+
            migration_uuid+File.separator+"nacosData_weaver-im"+File.separator+"weaver-im-fix.properties";
        }
        File weaverImFile = new File(weaverImProp);
        File weaverFinxImFile = new File(weaverFinxImProp);
        if(weaverImFile.exists()&&weaverImFile.isFile()){
            Properties properties = PropUtil.getProperties(weaverImFile);
            String esAddr = properties.getProperty("weaver.im.es.addr");
            if(null!=esAddr&&esAddr.length()>0){
                properties.setProperty("weaver.im.es.addr","127.0.0.1");
                PropUtil.putSafeObjectProperties(weaverImProp, new HashMap<>(properties));
            }
        }
        // 处理weaver-im-fix.properties
        SystemMigrationLogger.info("开始处理leveldb配置weaver-im-fix.properties");
        // The leveldb keys are handled only when weaver-im-fix.properties exists in the chosen
        // folder.
        if(weaverFinxImFile.exists()&&weaverFinxImFile.isFile()){
            // The leveldb ip comes from the first weaver-im-leveldb instance, falling back to the
            // first weaver-im instance.
            List<ServerInfo> infoList = ServerInfoManager
            .getInstance(ActionType.OTHER)
            .getServerInfosByServerName("weaver-im-leveldb");
            if(null==infoList||infoList.size()<1){
                infoList = ServerInfoManager
                .getInstance(ActionType.OTHER)
                .getServerInfosByServerName("weaver-im");
                if(null==infoList||infoList.size()<1){
                    SystemMigrationLogger.info("当前环境不存在im，无需处理leveldb配置");
                    return ;
                }
            }
            
            // The ip of the first instance's machine is used for all the leveldb keys below.
            // Example: a leveldb instance on hostL sets each of the four master ip keys that
            // exists to "hostL".
            String leveDbIp = infoList.get(0).getMachineInfo().getIp();
            if(null==leveDbIp||leveDbIp.length()<1){
                SystemMigrationLogger.info("严重问题，找不到leveldb的ip地址"+leveDbIp);
                return ;
            }

            // The properties are loaded once, so each write below carries all earlier changes.
            Properties properties = PropUtil.getProperties(weaverFinxImFile);

            // Each key is changed only if present, and the full property set is written back after
            // each change.
            String ppcht1 = properties.getProperty("WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP");
            if(null!=ppcht1&&ppcht1.length()>0){
                properties.setProperty("WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP",leveDbIp);
                PropUtil.putSafeObjectProperties(weaverFinxImProp, new HashMap<>(properties));
            }
                String ppcht2 = properties.getProperty("WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP");
            if(null!=ppcht2&&ppcht2.length()>0){
                properties.setProperty("WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP",leveDbIp);
                PropUtil.putSafeObjectProperties(weaverFinxImProp, new HashMap<>(properties));
            }
            String master1 = properties.getProperty("WEAVER_IM_LEVELDB_GROUP1_MASTER_IP");
            if(null!=master1&&master1.length()>0){
                properties.setProperty("WEAVER_IM_LEVELDB_GROUP1_MASTER_IP",leveDbIp);
                PropUtil.putSafeObjectProperties(weaverFinxImProp, new HashMap<>(properties));
            }
            String ppcht4 = properties.getProperty("WEAVER_IM_LEVELDB_GROUP2_MASTER_IP");
            if(null!=ppcht4&&ppcht4.length()>0){
                properties.setProperty("WEAVER_IM_LEVELDB_GROUP2_MASTER_IP",leveDbIp);
                PropUtil.putSafeObjectProperties(weaverFinxImProp, new HashMap<>(properties));
            }
        }
    }

    /**
     * @description 修改导入的Nacos信息，将已备份的配置根据当前环境的周边信息进行特殊修改。
     * @return
     */
    public static boolean fixNacosProperties(String migration_uuid){
        //读取数据库中上次配置的nginx数据
        String lastNginxUrl = mapper.getLastNginxUrl();
        // Here the stored and cas-core addresses are read before the nginx rows, but the checks
        // match standAlonePropertiesHandler; an absent stored address stops the method.
        if(null==lastNginxUrl){
            SystemMigrationLogger.info("无法获取历史nginx信息，停止导入nacos数据操作");
            return false;
        }
        //历史common-case-core文件中的nginx信息
        String commonCaseLastNginxUrl = getSourceCommonCaseCoreNginx(migration_uuid);
        if(null!=commonCaseLastNginxUrl&&commonCaseLastNginxUrl.length()>0){
            if(lastNginxUrl.length()>0&&lastNginxUrl.equals(commonCaseLastNginxUrl)){
                commonCaseLastNginxUrl=null;
            }
        }
        // 读取目标环境的Nginx信息
        List<Map<String,Object>> mapList = AroundServerManager
        .getInstance()
        .queryByType("nginx");
        if(null==mapList||mapList.size()<1){
            SystemMigrationLogger.info("无法获取当前nginx地址，停止导入nacos信息");
            return false;
        }
        String nowNginxUrl = "";
        //默认nginx只有一个，取最后一条记录
        for(Map<String,Object> map:mapList){
            String ip = map.get("ip")+"";
            String port = map.get("port")+"";
            // As in the standalone handler, the last nginx row wins.
            nowNginxUrl=ip+":"+port;
        }

        // Unlike the standalone handler, this always works on the shared "nacosData" folder of the
        // migration.
        String nacosPropertiesPath=ZipFolderService.MIGRATION_DIR+File.separator+migration_uuid+File.separator+"nacosData";
        //如果存在serviceroute文件则删除
        if(new File(nacosPropertiesPath+File.separator+"weaver-common-serviceroute.properties").exists()
        &&new File(nacosPropertiesPath+File.separator+"weaver-common-serviceroute.properties").isFile()
        )
        { 
            // Removed before the listing below, so this file is neither rewritten nor pushed.
            new File(nacosPropertiesPath+File.separator+"weaver-common-serviceroute.properties").delete();
        }
        File nacosFileDir = new File(nacosPropertiesPath);
        if(!nacosFileDir.exists()||!nacosFileDir.isDirectory()){
            SystemMigrationLogger.info("找不到备份下来的nacos信息,停止导入nacos信息"+nacosPropertiesPath);
            return false;
        }
        File[] nacosArr = nacosFileDir.listFiles();
        //开始替换文件

        new NacosService().initAroundPropMap();
        Map<String, String>  aroundPropMap = NacosService.aroundPropMap;

        boolean rabbitmqFlag,mongodbFlag,kafkaFlag,zkFlag,esFlag,redisFlag;
        if(null!=aroundPropMap&&aroundPropMap.size()>=1){
            SystemMigrationLogger.info("lastNginxUrl:"+lastNginxUrl+"//nowNginxUrl:"+nowNginxUrl);
            // Each regular file is rewritten in place; the push loop later walks the same array.
            for(File file:nacosArr){
                if(file.isFile()){
                    //weaver-ecode-service.properties 特殊处理
                    if(file.getName().contains("weaver-ecode-service.properties")){
                        //读取文件为字符串
                        String fileStr = readFileToString(file.getAbsolutePath());
                        //正则表达式匹配配置行
                        Pattern pattern = Pattern.compile("(weaver.ecode.service.url=).*?(\\n)");
                        Matcher m = pattern.matcher(fileStr);
                        while(m.find()){
                            //原配置行
                            String sourceStr = m.group();
                            if(null!=sourceStr){
                                //替换为当前nginx地址
                                boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "weaver.ecode.service.url=http://"+nowNginxUrl+"\n");
                                if(!flag){
                                    SystemMigrationLogger.info("替换weaver-ecode-service.properties新增文件内容失败");
                                }
                            }
                        }
                    }
                    //处理weaver-common-cas-core.properties
                    if(file.getName().contains("weaver-common-cas-core.properties")){
                        Properties properties = PropUtil.getProperties(file);
                        String linkAddress = "http://"+nowNginxUrl;
                        properties.setProperty("weaver.cas.private.single.custom.domains", linkAddress);
                        PropUtil.putSafeObjectProperties(file.getAbsolutePath(), 
                        new HashMap<>(properties));
                    }
                    //处理weaver-im.properties
                    if(file.getName().contains("weaver-im.properties")){
                        List<MigrationDistributeEntity> entityList = listEntity();
                        if(null!=entityList&&entityList.size()>0){
                            SystemMigrationLogger.info("开始处理weaver.im.server.list-->"+file.getAbsolutePath());
                            //先处理源配置，注释掉 weaver.im.server.list
                            boolean imFlagDis = replaceFileStr(file.getAbsolutePath(), "weaver.im.server.list", "#weaver.im.server.list");
                            SystemMigrationLogger.info("注释掉原来的weaver.im.server.list信息:"+imFlagDis);
                            //设置数组到weaver-im.properties
                            Map<String,Object> pushNacosPropMap = new HashMap<>();
                            int i = 0;
                            for(MigrationDistributeEntity entity:entityList){
                                pushNacosPropMap.put("weaver.im.server.list["+(i++)+"]",entity.getIp());
                            }
                            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), pushNacosPropMap);
                        }
                    }
                    //weaver.properties
                    if(file.getName().contains("weaver.properties")){
                        //读取文件为字符串
                        try {
                            String fileStr = readFileToString(file.getAbsolutePath());
                            //正则表达式匹配配置行
                            SystemMigrationLogger.info("开始替换weaver.properties文件内容primary.domain:"+fileStr);
                            Pattern pattern = Pattern.compile("(primary.domain=).*?(\\n)");
                            Matcher m = pattern.matcher(fileStr);
                            while(m.find()){
                                //原配置行
                                String sourceStr = m.group();
                                if(null!=sourceStr){
                                    //替换为当前nginx地址
                                    boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "primary.domain=http://"+nowNginxUrl+"\n");
                                    if(!flag){
                                        SystemMigrationLogger.info("替换weaver.properties新增文件内容失败");
                                    }
                                }
                            }
                            //weaver.dataMap[primary.domain]
                            pattern = Pattern.compile("(weaver.dataMap\\[primary.domain\\]=).*?(\\n)");
                            SystemMigrationLogger.info("开始替换weaver.properties文件内容weaver.dataMap[primary.domain]:"+fileStr); 
                            m = pattern.matcher(fileStr);
                            while(m.find()){
                                //原配置行
                                String sourceStr = m.group();
                                if(null!=sourceStr){
                                    //替换为当前nginx地址
                                    boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "weaver.dataMap[primary.domain]=http://"+nowNginxUrl+"\n");
                                    if(!flag){
                                        SystemMigrationLogger.info("替换weaver.properties新增文件内容失败");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("替换weaver.properties中weaver.dataMap[primary.domain]配置失败:"+e.toString());
                        }
                    }
                    //更新weaver-cache.properties的redis配置信息
                    if(file.getName().contains("weaver-cache.properties")&&checkRedisCluster().equals("sucess")){
                        try {
                            SystemMigrationLogger.info("redis集群模式，新增sentinal的配置");
                            Properties properties = PropUtil.getProperties(file);
                            String value = properties.getProperty("weaver.cache.layering-cache.redis.cluster");
                            if(null!=value&&value.length()>0){
                                properties.setProperty("weaver.cache.redis.sentinel.nodes",value);
                                properties.setProperty("weaver.cache.redis.sentinel.master","mymaster");
                                PropUtil.putSafeObjectProperties(file.getAbsolutePath(), 
                                new HashMap<>(properties));
                                SystemMigrationLogger.info("集群环境，新增sentinal的配置成功---");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("替换weaver-cache.properties中redis配置失败:"+e.toString());
                        }
                    }

                    // A missing account and password are filled from the first elasticsearch
                    // row of around_server.
                    if(file.getName().equals("weaver-esearch-search-service.properties")){
                        //获取该文件的配置信息，若找不到account账号密码就从around_server表中获取es账号密码进行填充
                        Properties properties = PropUtil.getProperties(file);
                        // Only the account key is tested; when it is missing and the first
                        // elasticsearch row has both values, account and password are both set,
                        // replacing any password already in the file.
                        if(!properties.containsKey("weaver.common.esearch.client.elasticsearch.account")){
                            List<Map<String,Object>> esList = AroundServerManager
                            .getInstance()
                            .queryByType("elasticsearch");
                           if(null!=esList&&esList.size()>0){
                            // Both values are cast to String, so the row must hold them as text.
                            String account = (String) esList.get(0).get("account");
                            String password = (String) esList.get(0).get("password");
                            if(null!=account&&account.length()>0&&null!=password&&password.length()>0){
                                properties.setProperty("weaver.common.esearch.client.elasticsearch.account",account);
                                properties.setProperty("weaver.common.esearch.client.elasticsearch.password",password);
                                PropUtil.putSafeObjectProperties(file.getAbsolutePath(), 
                                new HashMap<>(properties));
                                SystemMigrationLogger.info("替换weaver-esearch-search-service.properties新增文件内容成功");
                            }else{
                                SystemMigrationLogger.info("替换weaver-esearch-search-service.properties新增文件内容失败，around_server中es账号密码为空");
                            }
                           }else{
                            SystemMigrationLogger.info("替换weaver-esearch-search-service.properties新增文件内容失败，around_server中es信息为空");
                           }
                           
                        }
                    }
                    //修复失效配置并替换nginx
                    fixMissConfigKey(file);
                    boolean nginxFlag = lastNginxUrl.length()>0&&replaceFileStr(file.getAbsolutePath(), lastNginxUrl, nowNginxUrl);
                    //历史文件common-case-core.properties配置的nginx地址
                    if(null!=commonCaseLastNginxUrl&&commonCaseLastNginxUrl.length()>0){
                        // As in the standalone handler, when this runs the flag holds only this
                        // second replace's result.
                        nginxFlag = replaceFileStr(file.getAbsolutePath(), commonCaseLastNginxUrl, nowNginxUrl);
                    }
                    if(!nginxFlag){
                        SystemMigrationLogger.info("nginx--Url未替换成功");
                    }

                    
                    //替换rabbitmq
                    rabbitmqFlag = modifyNacosConfig("rabbitmq", file);
                    //替换mongodb
                    mongodbFlag = modifyNacosConfig("mongodb", file);
                    //kafka不做替换
                    kafkaFlag = true;
                    //zk不做替换
                    zkFlag = true;
                    //替换ES
                    esFlag = modifyNacosConfig("elasticsearch", file);
                    //替换redis
                    redisFlag = modifyNacosConfig("redis", file);
                    if((redisFlag)&&(mongodbFlag)&&(kafkaFlag)&&
                    (rabbitmqFlag)&&(esFlag)&&(zkFlag)
                    ){}else{
                        SystemMigrationLogger.info("有配置修改异常:"+file.getName());
                        SystemMigrationLogger.info("rabbitmqFlag:"+rabbitmqFlag+"//mongodbFlag:"+mongodbFlag
                        +"////kafkaFlag:"+kafkaFlag+"//esFlag:"+esFlag
                        +"//zkFlag:"+zkFlag+"//redisFlag:"+redisFlag);
                    }
                }
            } 
        }else{
            SystemMigrationLogger.info("获取不到需要修改的周边服务信息");
            return false;
        }


        
        
        //开始推送替换后的nacos数据到新环境，单体环境不推送
        if(NacosService.isStandAlone()){
            // In standalone mode the rewritten files stay on disk for importStandAloneNacos to
            // copy, and nothing is pushed.
            return true;
        }
        boolean pushFlag;
        // Every entry of the earlier listing is visited and pushed under its own name in
        // DEFAULT_GROUP, apart from the two files skipped below.
        for(File file:nacosArr){
            // The dubbo provider metadata files are rewritten but never pushed.
            if(file.getName().contains("weaver-metadata-dubbo-provider-full.properties")||
            file.getName().contains("weaver-metadata-dubbo-provider-simple.properties")
            ){
                continue;
            }
            // No try here: an exception from pushConfig ends the method and reaches the caller.
            pushFlag = NacosUtil.pushConfig("DEFAULT_GROUP", file.getName(), file.getAbsolutePath());
            // Each push result is logged; a failure does not stop later pushes, and the method
            // still returns true.
            SystemMigrationLogger.info("推送:"+file.getName()+"//结果:"+pushFlag);
            if(pushFlag){
                continue;
            }else{
                SystemMigrationLogger.info("推送nacos数据到新环境失败:"+file.getName());
            }
        } 
        return true;
    }
    //配置文件需要修改替换的key map
    public static Map<String,String> fixMissConfigKeyMap = null;

    /**
     * @description 获取修改的目标资源信息
     * @return
     */
    public static Map<String,String> getFixMissConfigKeyMap(){
        // Built once and then reused, even if it ends up empty; because the field is public and
        // static, setting it to null makes the next call rebuild it from the current services.
        if(null==fixMissConfigKeyMap){
            fixMissConfigKeyMap = new HashMap<>();
            List<ServerInfo> infoListIm = ServerInfoManager
            .getInstance(ActionType.OTHER)
            .getServerInfosByServerName("weaver-im");
            if(null!=infoListIm&&infoListIm.size()>0){
                SystemMigrationLogger.info("weaverImIp:"+infoListIm.get(0).getMachineInfo().getIp());
                // Example: a "weaver-im" instance on hostI stores weaverImIp=hostI.
                fixMissConfigKeyMap.put("weaverImIp",infoListIm.get(0).getMachineInfo().getIp());
            }
            List<ServerInfo> infoListIntunifyauth = ServerInfoManager
            .getInstance(ActionType.OTHER)
            .getServerInfosByServerName("weaver-intunifyauth-backserver");
            if(null!=infoListIntunifyauth&&infoListIntunifyauth.size()>0){
                SystemMigrationLogger.info("intunifyauthIpANndPort:http://"+infoListIntunifyauth.get(0).getMachineInfo().getIp()+":"+infoListIntunifyauth.get(0).getServerport());
                fixMissConfigKeyMap.put("intunifyauthIpANndPort","http://"+infoListIntunifyauth.get(0).getMachineInfo().getIp()+":"+infoListIntunifyauth.get(0).getServerport());
            }
            List<ServerInfo> infoListEs = ServerInfoManager
            .getInstance(ActionType.OTHER)
            .getServerInfosByServerName("elasticsearch");
            if(null!=infoListEs&&infoListEs.size()>0){
                SystemMigrationLogger.info("esIpAndPort:"+infoListEs.get(0).getMachineInfo().getIp()+":"+infoListEs.get(0).getServerport());
                // Example: hostE with port 9200 stores "hostE:9200", without a scheme.
                fixMissConfigKeyMap.put("esIpAndPort",infoListEs.get(0).getMachineInfo().getIp()+":"+infoListEs.get(0).getServerport());
            }
        }
        return fixMissConfigKeyMap;
    }
    
    /**
     * @description 修复系统中配置的失效key，读取文件的Properties，找到关键字，然后修改。
     * @return
     */
    public static boolean fixMissConfigKey(File file){
        //获取需要替换的配置信息，为空时从服务表中查询
        Map<String,String> configMap = getFixMissConfigKeyMap();
        // An empty map, cached when none of the three services exists, makes every call return
        // false without touching the file.
        if(null==configMap||configMap.size()<1){
            SystemMigrationLogger.info("获取不到需要替换的配置信息");
            return false;
        }
        String weaverImIp="";
        if(configMap.containsKey("weaverImIp")){
            weaverImIp = configMap.get("weaverImIp");
        }
        //intunifyauth
        String intunifyauthIpANndPort = "";
        if(configMap.containsKey("intunifyauthIpANndPort")){
            intunifyauthIpANndPort = configMap.get("intunifyauthIpANndPort");
        }

        //es
        String esIpAndPort = "";
        if(configMap.containsKey("esIpAndPort")){
           esIpAndPort = configMap.get("esIpAndPort");
        }

        boolean updatFlag = true;
        Properties properties = PropUtil.getProperties(file);

        if(null!=properties.getProperty("weaver.dataMap[im.domain]")&&
        !properties.getProperty("weaver.dataMap[im.domain]").contains("null")){
            properties.setProperty("weaver.dataMap[im.domain]", "http://"+weaverImIp+":10484");
        }
        
        if(null!=properties.getProperty("weaver.dataMap[intunifyauth.domain]")&&
        !properties.getProperty("weaver.dataMap[intunifyauth.domain]").contains("null")){
            properties.setProperty("weaver.dataMap[intunifyauth.domain]", intunifyauthIpANndPort);
        }

        if(null!=properties.getProperty("em.im.imApi")&&
        !properties.getProperty("em.im.imApi").contains("null")){
            properties.setProperty("em.im.imApi","http://"+weaverImIp+":10484/sapi/im" );
        }
        if(null!=properties.getProperty("spring.elasticsearch.rest.uris")&&
        !properties.getProperty("spring.elasticsearch.rest.uris").contains("null")){
            // This runs before modifyNacosConfig("elasticsearch"), which later writes the same key
            // from the around_server row when such a row exists, so that later value is the one
            // kept.
            properties.setProperty("spring.elasticsearch.rest.uris",esIpAndPort);
        }
        if(null!=properties.getProperty("service.iminvoiceurl")&&
        !properties.getProperty("service.iminvoiceurl").contains("null")){
            properties.setProperty("service.iminvoiceurl","http://"+weaverImIp+":10484:434/invoiceApi/");
        }
        if(null!=properties.getProperty("service.imh5invoiceurl")&&
        !properties.getProperty("service.imh5invoiceurl").contains("null")){
            properties.setProperty("service.imh5invoiceurl","http://"+weaverImIp+":10484:434/invoiceWeb/");
        }
        if(null!=properties.getProperty("service.invoice")&&
        !properties.getProperty("service.invoice").contains("null")){
            properties.setProperty("service.invoice","http://"+weaverImIp+":10484:434");
        }
        if(null!=properties.getProperty("service.im.apiconnector")&&
        !properties.getProperty("service.im.apiconnector").contains("null")){
            properties.setProperty("service.im.apiconnector","http://"+weaverImIp+":10484/imApi");
        }
        if(null!=properties.getProperty("service.im.webapp")&&
        !properties.getProperty("service.im.webapp").contains("null")){
            properties.setProperty("service.im.webapp","http://"+weaverImIp+":10484");
        }

        
        try {
            // The file is rewritten on every call, even when no key changed. A write exception is
            // only logged, and the method still returns true.
            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("更新nacos配置文件中rabbitmq信息抛出异常:"+e.toString());
        }
        return updatFlag;
    }


    /**
     * @description 从server_machine 表中获取周边IP，相同服务下有几个集群信息,只取含逗号的
     * @return
     */
    public static String getIpsFromServerMachine(String type){
       // Only enabled, non-deleted around_server rows with status 4 and the given server name are
       // counted.
       String sql = "select m.ip from server_machine s left join  machine_info m on s.machine_id = m.id "+
       "where s.deleted = 0 and  s.status =4"+
       " and s.server_type ='around_server' and s.server_name = ? and s.enable =1";
       List<Map<String,Object>> maps = jdbcTemplate.queryForList(sql, type);
       if(null!=maps&&maps.size()>0){
        String ips = "";
        for(Map<String,Object> map:maps){
            // Example: ips hostA and hostB build ",hostA,hostB", and dropping the first comma
            // gives "hostA,hostB". A missing ip adds the text "null".
            ips = ips+","+map.get("ip");
        }
        // This drops the leading comma left by the loop, which prefixes every ip with one.
        ips=ips.replaceFirst(",","");
        // A single node has no comma and returns "", so callers keep the around_server ip.
        if(null!=ips&&ips.length()>0&&ips.contains(",")){
            return ips;
        }
       }
       return "";
    }

    /**
     * Resolved once from the Spring context when the class loads.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * @description 修改Nacos中配置的周边服务信息
     * @param type rabbitmq,mongodb,zookeeper,elasticsearch,redis
     */
    public static boolean modifyNacosConfig(String type,File file){
        // The method returns after the first successful write, so normally only the first
        // around_server row is used. The next row is tried only if that write throws. With no rows
        // it logs and returns false.
        List<Map<String,Object>> mapList = AroundServerManager
        .getInstance()
        .queryByType(type);
        if(null!=mapList&&mapList.size()>0){
            //写入成功后即返回，实际只取第一个
            for(Map<String,Object> mapObj:mapList){
                // String concatenation turns a missing ip or port into the text "null".
                String ip = mapObj.get("ip")+"";
                String port = mapObj.get("port")+"";
                //redis和ES为集群时，从表server_machine获取全部IP
                if(type.equals("redis")){
                    // When server_machine has two or more active redis or elasticsearch nodes,
                    // that comma list replaces the row ip. The row port is then applied to every
                    // node.
                    if(getIpsFromServerMachine("redis").length()>1){
                        // getIpsFromServerMachine runs twice here, once for the test and once for
                        // the value, so the table is queried twice.
                        ip=getIpsFromServerMachine("redis");
                    }
                }
                if(type.equals("elasticsearch")){
                    if(getIpsFromServerMachine("elasticsearch").length()>1){
                        ip=getIpsFromServerMachine("elasticsearch");
                    }
                }
                
                // The password goes to every password key of this type; a missing one becomes the
                // text "null".
                String password = mapObj.get("password")+"";
                // The file is reread on each pass, so a retry after a failed write starts from the
                // file as it is on disk.
                Properties properties = PropUtil.getProperties(file);
                // A type outside the handled list writes nothing and ends in false. "zookeeper" is
                // handled here, though the callers in this class never pass it.
                boolean updatFlag = true;
                // Each key is written only when already present with a value not containing
                // "null"; apart from the redis deploy key set further down, no new keys are added.
                if(type.equals("rabbitmq")){
                    if(null!=properties.getProperty("spring.rabbitmq.host")&&
                    !properties.getProperty("spring.rabbitmq.host").contains("null")){
                        properties.setProperty("spring.rabbitmq.host", ip);
                    }
                    if(null!=properties.getProperty("weaver.rabbitmq.host")&&
                    !properties.getProperty("weaver.rabbitmq.host").contains("null")){
                        properties.setProperty("weaver.rabbitmq.host", ip);
                    }
                    if(null!=properties.getProperty("spring.rabbitmq.password")&&
                    !properties.getProperty("spring.rabbitmq.password").contains("null")){
                        properties.setProperty("spring.rabbitmq.password", password);
                    }
                    if(null!=properties.getProperty("weaver.rabbitmq.pwd")&&
                    !properties.getProperty("weaver.rabbitmq.pwd").contains("null")){
                        properties.setProperty("weaver.rabbitmq.pwd", password);
                    }
                    if(null!=properties.getProperty("spring.rabbitmq.port")&&
                    !properties.getProperty("spring.rabbitmq.port").contains("null")){
                        properties.setProperty("spring.rabbitmq.port", port);
                    }
                    if(null!=properties.getProperty("weaver.rabbitmq.port")&&
                    !properties.getProperty("weaver.rabbitmq.port").contains("null")){
                        properties.setProperty("weaver.rabbitmq.port", port);
                    }
                }
                else if(type.equals("mongodb")){
                    if(null!=properties.getProperty("weaver.im.mongodb.pwd")&&
                    !properties.getProperty("weaver.im.mongodb.pwd").contains("null")){
                        properties.setProperty("weaver.im.mongodb.pwd", password);
                    }
                    if(null!=properties.getProperty("weaver.im.mongodb.ip")&&
                    !properties.getProperty("weaver.im.mongodb.ip").contains("null")){
                        properties.setProperty("weaver.im.mongodb.ip", ip);
                    }
                    if(null!=properties.getProperty("spring.data.mongodb.host")&&
                    !properties.getProperty("spring.data.mongodb.host").contains("null")){
                        properties.setProperty("spring.data.mongodb.host", ip);
                    }
                    if(null!=properties.getProperty("spring.data.mongodb.password")&&
                    !properties.getProperty("spring.data.mongodb.password").contains("null")){
                        properties.setProperty("spring.data.mongodb.password", password);
                    }
                    if(null!=properties.getProperty("spring.data.mongodb.port")&&
                    !properties.getProperty("spring.data.mongodb.port").contains("null")){
                        properties.setProperty("spring.data.mongodb.port", port);
                    }
                    if(null!=properties.getProperty("weaver.im.mongodb.port")&&
                    !properties.getProperty("weaver.im.mongodb.port").contains("null")){
                        properties.setProperty("weaver.im.mongodb.port", port);
                    }
                }
                else if(type.equals("zookeeper")){
                    if(null!=properties.getProperty("fs.zookeeperUrl")&&
                    !properties.getProperty("fs.zookeeperUrl").contains("null")){
                        //IP地址拼接端口号，根据","分割,需要补齐其他节点的地址信息
                        if(ip.contains(",")){
                            // Example: ip "hostA,hostB" and port 2181 give
                            // "hostA:2181,hostB:2181"; a single ip gives "hostA:2181".
                            String[] ips = ip.split(",");
                            String url = "";
                            for(String strIp:ips){
                                url=url+","+strIp+":"+port;
                            }
                            url=url.replaceFirst(",", "");
                            SystemMigrationLogger.info("集群环境替换zookeeper对应地址信息:"+url);
                            properties.setProperty("fs.zookeeperUrl", url);
                        }else{
                            properties.setProperty("fs.zookeeperUrl",ip+":"+port);
                        }
                    }
                }
                else if(type.equals("elasticsearch")){
                    // Both ES keys receive the same host list; with a cluster ip list every node
                    // shares the row's port.
                    if(null!=properties.getProperty("weaver.common.esearch.client.elasticsearch.hosts")&&
                    !properties.getProperty("weaver.common.esearch.client.elasticsearch.hosts").contains("null")){
                        //IP地址拼接端口号，根据","分割,需要补齐其他节点的地址信息
                        if(ip.contains(",")){
                            String[] ips = ip.split(",");
                            String url = "";
                            for(String strIp:ips){
                                url=url+","+strIp+":"+port;
                            }
                            url=url.replaceFirst(",", "");
                            SystemMigrationLogger.info("集群环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:"+url);
                            properties.setProperty("weaver.common.esearch.client.elasticsearch.hosts", url);
                        }else{
                            properties.setProperty("weaver.common.esearch.client.elasticsearch.hosts",ip+":"+port);
                        }
                    }
                    if(null!=properties.getProperty("spring.elasticsearch.rest.uris")&&
                    !properties.getProperty("spring.elasticsearch.rest.uris").contains("null")){
                        //IP地址拼接端口号，根据","分割,需要补齐其他节点的地址信息
                        if(ip.contains(",")){
                            String[] ips = ip.split(",");
                            String url = "";
                            for(String strIp:ips){
                                url=url+","+strIp+":"+port;
                            }
                            url=url.replaceFirst(",", "");
                            SystemMigrationLogger.info("集群环境替换spring.elasticsearch.rest.uris对应地址信息:"+url);
                            properties.setProperty("spring.elasticsearch.rest.uris", url);
                        }else{
                            properties.setProperty("spring.elasticsearch.rest.uris",ip+":"+port);
                        }
                    }
                }
                else if(type.equals("redis")){
                    if(null!=properties.getProperty("weaver.cache.layering-cache.redis.host")&&
                    !properties.getProperty("weaver.cache.layering-cache.redis.host").contains("null")){
                        properties.setProperty("weaver.cache.layering-cache.redis.host", ip);
                    }
                    if(null!=properties.getProperty("cas.ticket.registry.redis.host")&&
                    !properties.getProperty("cas.ticket.registry.redis.host").contains("null")){
                        properties.setProperty("cas.ticket.registry.redis.host", ip);
                    }
                    if(null!=properties.getProperty("cas.ticket.registry.redis.port")&&
                    !properties.getProperty("cas.ticket.registry.redis.port").contains("null")){
                        properties.setProperty("cas.ticket.registry.redis.port", port);
                    }
                    if(null!=properties.getProperty("weaver.dbproxy.redis.ip")&&
                    !properties.getProperty("weaver.dbproxy.redis.ip").contains("null")){
                        // For a cluster list "a,b" and port 6379 this first gives "a,b:6379"; in
                        // files whose name contains "weaver-im" the block below rewrites it as
                        // "a:6379,b:6379".
                        properties.setProperty("weaver.dbproxy.redis.ip", ip+":"+port);
                    }
                    if(file.getName().contains("weaver-im")){
                        if(null!=properties.getProperty("weaver.dbproxy.redis.ip")&&
                        !properties.getProperty("weaver.dbproxy.redis.ip").contains("null")){
                            if(ip.contains(",")){
                                String[] ips = ip.split(",");
                                String url = "";
                                for(String strIp:ips){
                                    url=url+","+strIp+":"+port;
                                }
                                url=url.replaceFirst(",", "");
                                SystemMigrationLogger.info("集群环境替换weaver.dbproxy.redis.ip对应地址信息:"+url);
                                properties.setProperty("weaver.dbproxy.redis.ip", url);
                            }else{
                                properties.setProperty("weaver.dbproxy.redis.ip",ip+":"+port);
                            }
                        }
                    }
                    if(null!=properties.getProperty("weaver.dbproxy.redis.pwd")&&
                    !properties.getProperty("weaver.dbproxy.redis.pwd").contains("null")){
                        properties.setProperty("weaver.dbproxy.redis.pwd", password);
                    }
                    if(null!=properties.getProperty("weaver.state.redis.addr")&&
                    !properties.getProperty("weaver.state.redis.addr").contains("null")){
                        // Same scheme as the dbproxy key: a plain ip:port join first, then a
                        // per-node list only in "weaver-im" files.
                        properties.setProperty("weaver.state.redis.addr", ip+":"+port);
                    }
                    if(file.getName().contains("weaver-im")){
                        if(null!=properties.getProperty("weaver.state.redis.addr")&&
                        !properties.getProperty("weaver.state.redis.addr").contains("null") ){
                            if(ip.contains(",")){
                                String[] ips = ip.split(",");
                                String url = "";
                                for(String strIp:ips){
                                    url=url+","+strIp+":"+port;
                                }
                                url=url.replaceFirst(",", "");
                                SystemMigrationLogger.info("集群环境替换weaver.state.redis.addr对应地址信息:"+url);
                                properties.setProperty("weaver.state.redis.addr", url);
                            }else{
                                properties.setProperty("weaver.state.redis.addr",ip+":"+port);
                            }
                            
                        }
                    }
                    if(null!=properties.getProperty("weaver.state.redis.pwd")&&
                    !properties.getProperty("weaver.state.redis.pwd").contains("null")){
                        properties.setProperty("weaver.state.redis.pwd", password);
                    }
                    if(null!=properties.getProperty("weaver.hook.redis.addr")&&
                    !properties.getProperty("weaver.hook.redis.addr").contains("null")){
                        properties.setProperty("weaver.hook.redis.addr", ip+":"+port);
                    }
                    if(file.getName().contains("weaver-im")){
                        if(null!=properties.getProperty("weaver.hook.redis.addr")&&
                        !properties.getProperty("weaver.hook.redis.addr").contains("null")){
                            if(ip.contains(",")){
                                String[] ips = ip.split(",");
                                String url = "";
                                for(String strIp:ips){
                                    url=url+","+strIp+":"+port;
                                }
                                url=url.replaceFirst(",", "");
                                SystemMigrationLogger.info("集群环境替换weaver.hook.redis.addr对应地址信息:"+url);
                                properties.setProperty("weaver.hook.redis.addr", url);
                            }else{
                                properties.setProperty("weaver.hook.redis.addr",ip+":"+port);
                            }
                        }
                    }
                    if(null!=properties.getProperty("weaver.hook.redis.pwd")&&
                    !properties.getProperty("weaver.hook.redis.pwd").contains("null")){
                        properties.setProperty("weaver.hook.redis.pwd", password);
                    }

                    if(null!=properties.getProperty("weaver.cache.layering-cache.redis.password")&&
                    !properties.getProperty("weaver.cache.layering-cache.redis.password").contains("null")){
                        properties.setProperty("weaver.cache.layering-cache.redis.password", password);
                    }
                    if(null!=properties.getProperty("weaver.cache.layering-cache.redis.port")&&
                    !properties.getProperty("weaver.cache.layering-cache.redis.port").contains("null")){
                        properties.setProperty("weaver.cache.layering-cache.redis.port", port);
                    }
                    //处理集群和单体的ip地址部署分离开
                    if(null!=properties.getProperty("weaver.cache.layering-cache.redis.cluster")&&
                    !properties.getProperty("weaver.cache.layering-cache.redis.cluster").contains("null")){
                        //IP地址拼接端口号，根据","分割,需要补齐其他节点的地址信息
                        if(ip.contains(",")){
                            //redis为集群形式
                            properties.setProperty("weaver.cache.layering-cache.redis.deploy","sentinel");
                            // The deploy key was just set to "sentinel", even if the file lacked
                            // it; the cluster value becomes the per-node list, for example
                            // "a:6379,b:6379", while a single host sets the deploy key to
                            // "standalone".
                            String[] ips = ip.split(",");
                            String url = "";
                            for(String strIp:ips){
                                url=url+","+strIp+":"+port;
                            }
                            url=url.replaceFirst(",", "");
                            SystemMigrationLogger.info("集群环境替换weaver.cache.layering-cache.redis.cluster对应地址信息:"+url);
                            properties.setProperty("weaver.cache.layering-cache.redis.cluster", url);
                        }else{
                            //redis为单机形式 
                            properties.setProperty("weaver.cache.layering-cache.redis.deploy","standalone");
                            properties.setProperty("weaver.cache.layering-cache.redis.cluster",ip+":"+port);
                        }
                    }

                }else{
                    // Reached for a type outside the five handled ones; the loop then tries the
                    // next row, which ends the same way, and the method returns false.
                    updatFlag = false;
                }
                if(updatFlag){
                    try {
                        PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                        return true;
                    } catch (Exception e) {
                        SystemMigrationLogger.info("更新nacos配置文件中rabbitmq信息抛出异常:"+e.toString());
                    }
                }
                
            }
        }
        SystemMigrationLogger.info("替换nacos中周边服务信息失败");
        return false;
    }

    /**
     * This is a plain-text replace, not a regex, and it changes every occurrence in the file. The
     * whole file is read into memory and then written back with the platform default charset. Any
     * exception, including a null sourceStr, gives false. An empty file is rewritten as empty.
     */
    public static boolean replaceFileStr(String filePath,String sourceStr,String targetStr){
        try {
            StringBuilder sb = new StringBuilder();
            try (FileReader fis = new FileReader(filePath)) {
                char[] data = new char[1024];
                int rn = 0;
                // Text is read in 1024-character chunks until read reports no more characters.
                while ((rn = fis.read(data)) > 0) {
                    String str = String.valueOf(data, 0, rn);
                    sb.append(str);
                }
            }
            // Example: replacing "hostA" with "hostB" in "a=hostA\nb=hostA" changes both lines,
            // and a longer name that contains "hostA", such as "hostA2", changes too.
            String str = sb.toString().replace(sourceStr, targetStr);
            // The writer opens the file for overwrite only after reading has finished, so the
            // content is replaced as a whole.
            try (FileWriter out = new FileWriter(filePath)) {
                out.write(str.toCharArray());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @description 判断redis是否为集群环境
     * @return
     */
    public static String checkRedisCluster(){
        // Returns "sucess" when the first redis row's ip has a comma, or when more than one active
        // redis row exists in server_machine, and "failed" otherwise. When there are no rows it
        // returns a message instead. Callers compare against the exact spelling "sucess".
        String res = "failed";
        List<Map<String,Object>> mapList = AroundServerManager
        .getInstance()
        .queryByType("redis");
        if(null!=mapList&&mapList.size()>=1){
            //判断ip中是否包含逗号
            String ip = (String)mapList.get(0).get("ip");
            // The first row's ip must be non-null text; a comma in it decides the result without
            // querying server_machine.
            if(ip.contains(",")){
                SystemMigrationLogger.info("around_server中reids为集群:"+ip);
                return "sucess";
            }else{
                //再查一下server_machine
                String sql = " select id,machine_id  from server_machine where server_name='redis' and status = 4 and deleted =0 and enable =1 ";
                // Example: two active redis rows in server_machine give "sucess", and a single row
                // gives "failed".
                List<Map<String,Object>> machineList = jdbcTemplate.queryForList(sql);
                if(null!=machineList&&machineList.size()>1){
                    SystemMigrationLogger.info("当前环境为redis集群，需要在weaver-cache.properties中配置redis sentinal的配置信息"+machineList.toString());
                    return "sucess";
                }
                SystemMigrationLogger.info("当前环境为单机redis，不需要配置redis sentinal");
            }
        }else{
            // This message is returned as the result; it equals neither "sucess" nor "failed", so
            // callers comparing with "sucess" treat it as not clustered.
            return "获取不到around_server表里的redis信息，安装周边异常，联系管理员";
        }
        
        return res;
    }
    
    public static void handlerNacosMessage(String taskId){
        // One NacosMessage is stored per migration server whose name is found among the micro
        // servers. Names not found are skipped.
        List<MigrationServerMessage> serverMessages = migrationServerMpper.getEntityList();
        // Runs only when the mapper returns at least one server message; each becomes one row tied
        // to taskId.
        if(null!=serverMessages&&serverMessages.size()>0){
              for(MigrationServerMessage message:serverMessages){
                  String serverName = message.getServerName();
                  String lastIp = message.getLastIp();
                  String nowIp = message.getIp();
                  // The micro-server lookup is by name; a null result means nothing is stored for
                  // that message.
                  Map<String, Object> map = MicroServerManager.getInstance().queryMicroByName(serverName);
                  if(null!=map){
                       // A missing data_id is stored as the text "null".
                       String data_id = map.get("data_id")+"";
                        NacosMessage nacosMessage = new NacosMessage();
                        nacosMessage.setTaskId(taskId);
                        nacosMessage.setNowIp(nowIp);
                        nacosMessage.setServerName(serverName);
                        // The message's last ip is stored as the source ip and its current ip as
                        // the now ip.
                        nacosMessage.setSourceIp(lastIp);
                        nacosMessage.setData_id(data_id);
                        mapper.insertNacosMessage(nacosMessage);
                  }
              }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The added trailing
     * separator keeps "/bak2/x" from counting as inside "/bak". Example: base "/bak" with dataId
     * "../etc/x" resolves to "/etc/x" and gives false.
     */
    private static boolean isInsideDir(String baseDir, String filePath) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = new File(filePath).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * @description 从Nacos获取其管理的所有properties信息，存放到Nacos目录下
     */
    @SuppressWarnings("resource")
	public static boolean DownloadNacosData(String nacosUrl, String nacosFileDir) {
        // Only one page of at most 2000 configs is fetched, with blank group and tenant.
        RestTemplate restTemplate = new RestTemplate();
        String getConfigUrl = nacosUrl+"/nacos/v1/cs/configs?dataId=&group=&appName=&config_tags=&pageNo=1&pageSize=2000&tenant=&search=accurate";
        //获取当前Nacos地址的username和password，若都不为空，则追加到getConfigUrl的后面，若有一个为空则不追加
        if(NacosUtil.isAuthEnabled()){
            // Credentials are read only when NacosUtil.isAuthEnabled() is true; a null or empty
            // map leaves the URL unchanged.
            Map<String, String> map = NacosUtil.getAuthParams();
            if(null!=map&&map.size()>0){
                String username = map.get("username");
                String password = map.get("password");
                if(null!=username&&null!=password){
                    // Credentials are appended only when both are non-null. The log line below
                    // masks the password value.
                    getConfigUrl = getConfigUrl + "&" + "username="+username+"&"+"password="+password;
                }
            }
        }

        FileWriter writer = null;
        try {
            SystemMigrationLogger.info("开始调用Nacos获取所有配置文件信息："+getConfigUrl.replaceAll("password=[^&]*", "password=******"));
            // 获取所有 Nacos 配置
            JSONArray array = (JSONArray) JSONObject.parseObject(HttpClient.doGetForLicense(getConfigUrl).entity).get("pageItems");
            // pageItems must be present; a missing array throws inside the try, and the method
            // returns false before any file is written.
            for (Object object : array) {
                JSONObject jsonObject = (JSONObject) object;
                // 配置内容
                String content = jsonObject.getString("content");
                // The file is named by dataId alone, so two configs sharing a dataId in different
                // groups overwrite each other and the last one wins.
                String dataId = nacosFileDir + File.separator + jsonObject.getString("dataId");
                // The check runs before any write, so a dataId resolving outside nacosFileDir is
                // skipped and logged while the others go on.
                if(!isInsideDir(nacosFileDir, dataId)){
                    SystemMigrationLogger.info("配置dataId不在备份目录内，跳过:"+jsonObject.getString("dataId"));
                    continue;
                }
                // The writer is closed inside the loop and again in finally; a second close has no
                // effect. Null content throws and makes the whole download return false.
                writer = new FileWriter(dataId);
                // nacosFileDir must already exist, because FileWriter does not create folders, and
                // the resulting exception ends the download with false; FileWriter also writes
                // with the platform default charset.
                writer.write(content);
                writer.flush();
                writer.close();
            }
            // true means every item on the page was either written or skipped as lying outside the
            // folder.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("备份读取Nacos数据异常:"+e.toString());
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
