/*
 * Moves E10 micro-services, the front-end build and weaver-im onto planned hosts, then rewrites
 * the addresses, ports and paths their copied files still hold from the source environment.
 * migrationE10ServerXc repackages apps locally and drives remote shells per target IP, while
 * migrationE10Server unpacks on the local node or hands each package to the node's
 * e-monitor-robot-e10 endpoint. Both queue server_machine UPDATE statements in the static
 * updateE10ServerMachineSet, run them after their loop, reset the set, restore the build and
 * resync server info. Rewrites go through replaceFileStr, a whole-file literal substitution, fed
 * by before and after tables from getAroundInstallMsg, getAroundInstallMsgMigration and
 * getNacosMap.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.json.JSONUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.ConfigManageService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.pojo.MigrationInfo;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.systemMigration.util.YMLUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.rule.common.util.TransferUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.FileUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * 用于处理系统迁移时，E10特有的处理方法
 *
 * E10 migration handling: fixes the remote and config-center settings in catalina.sh files
 * and checks whether the current environment still contains source IP information.
 *
 * Moves the planned microservices onto their target machines. It repackages each app locally,
 * ships the packages, and runs one remote install per IP. It then patches ports, memory and
 * version files, and queues server_machine updates. weaver-im and weaver-im-leveldb are handled
 * last, on their own.
 *
 * Moves the distributed services onto their new hosts. Master-node services are migrated locally
 * and the others through their proxy node. Then the Tomcat ports are fixed, server_machine is
 * updated and the server info is synced.
 *
 * Runs the E10 migration steps: overwriting the front-end build on each front-end node, loading
 * the micro-service migration list into the mapper, and replacing the IM proxy.yml.
 *
 * Adapts a migrated weaver-im installation to its new surroundings: rewrites service addresses in
 * its yml files, supplies a newer libstdc++, and pushes its config files to the proxy node.
 */
public class MigrationE10Service {

    /**
     * Channel for progress messages to the user. It stays null when the no-argument constructor is
     * used; showMsg tolerates that, but most methods here call wsUtil.sendWsMessage directly, so
     * they expect the service to be built with a MigrationWsUtil.
     */
    private MigrationWsUtil wsUtil = null;
    public MigrationE10Service(){}

    /**
     * The helper cannot be replaced afterwards, so every message from this instance goes through
     * the same MigrationWsUtil.
     */
    public MigrationE10Service(MigrationWsUtil wsUtilInput){
        wsUtil=wsUtilInput;
    }
    /**
     * Lists every ip in machine_info_migration except the row whose id is the constant machine id
     * used throughout this class. getSourceMachineIp turns the result into the source-environment
     * IPs that the leftover-IP scans look for. Unlike the queries further down, this one is an
     * instance field.
     */
    String queryLastMachineSql = "select ip from machine_info_migration where id !='4a2d64d6-458d-4b37-98fd-045fd4ad22a5'";
    /**
     * Resolved from the Spring context once, when the class is initialised, so the context must
     * already hold a JdbcTemplate bean by the first use of this class. The static getNacosMap,
     * getLastLevelDbIp and getSourceNginxPort share this instance.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Only a standalone deployment, as NacosService.isStandAlone reports it, is touched; otherwise
     * the method returns true without doing anything. The remote discovery address is handled
     * first and the configcenter address second. A false from the first step only warns the user,
     * whereas an exception there returns false and the second step never runs. An exception in the
     * second step also returns false.
     */
    public boolean fixConfig(){
        //是单体才需要处理remote配置
        if(NacosService.isStandAlone()){
            try {
                boolean flag=fixCatalinaShRemoteConfig();
                if(!flag){
                    wsUtil.sendWsMessage("请联系张三，李四检测各个服务catalina.sh中的配置是否包含源环境地址信息，以及配置的对不对",0);
                }
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("处理remote配置抛出异常");
                return false;
            }
        }
        // The configcenter step has its own try so that a failure there is logged with its own
        // message and still turns the result to false after the remote step has already run.
        try {
            //只有单体需要处理configcenter配置
            if(NacosService.isStandAlone()){
                replaceCatalinaShConfigAddress();
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("处理configcenter配置异常1111:"+e.toString());
        }
        return false;
    }

    /**
     * 执行检测
     */
    public  void checkSourceIpExistNowEnv(String migrationUuid){
         //修复配置
        SystemMigrationLogger.info("配置处理结果:"+MigrationE10Service.this.fixConfig());
        // fixConfig runs before this try and catches its own exceptions, so the scan always
        // follows even if the configuration rewrite failed. With no source IPs found, both scans
        // below are skipped. The nacosData scan needs the migration directory named after
        // migrationUuid, and the start-script scan needs at least one registered server. Any
        // exception ends the whole check with a message asking for a manual look at catalina.sh.
        try {
         SystemMigrationLogger.info("开始检查当前环境是否包含了源环境的IP信息"+migrationUuid);
            //获取源环境的ip信息
            List<String> ipList=new ArrayList<String>();
            // Fills ipList in place; the list may stay empty when the source table holds no other
            // machines.
            getSourceMachineIp(ipList);
            String migrationUuiddir=EnvCheck.emonitorRootPath+"migration"+File.separator+migrationUuid;
            //判断迁移目录是否存在
            File dir=new File(migrationUuiddir);
            if(dir.exists()&&dir.isDirectory()&&ipList.size()>0){
                checkNacosData(ipList,dir);
            }
        // All registered servers are passed on; checkCatalinaSh itself drops everything that is
        // not E10_MICRO and every weaver-im service.
        List<ServerInfo> infoList= ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if(null!=infoList&&infoList.size()>0&&ipList.size()>0){
                checkCatalinaSh(ipList,infoList);
            }
     }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("检查当前环境是否包含了源环境的IP信息抛出异常:"+e.toString());
            wsUtil.sendWsMessage("检查当前环境是否包含了源环境的IP信息失败，联系张三，李四手动检查catalina.sh中的配置是否正常",0);
      }
    }


    /**
     * 处理remote中的配置
     */

    public boolean fixCatalinaShRemoteConfig(){

        //E10各微服务的服务信息
        List<ServerInfo> e10ServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        //二开服务的服务信息
        List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        //BMS服务
        List<ServerInfo> backserverList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");
        String e10AddressUrl="";
        String otherAddressUrl="";
        // 新增协同产品地址信息
        if(null != e10ServerList && e10ServerList.size()>0){
            // Servers are appended in the order getServerInfosByServerName returns them, which
            // fixes the order inside the written address list.
            for(ServerInfo info:e10ServerList){
                String url="http://"+info.getMachineInfo().getIp()+":"+info.getServerport();
                e10AddressUrl=e10AddressUrl+","+url;
            }
        }
        //二开产品信息
        if(null!=secondevServerList&&secondevServerList.size()>0){
            for(ServerInfo info:secondevServerList){
                String url="http://"+info.getMachineInfo().getIp()+":"+info.getServerport();
                otherAddressUrl=otherAddressUrl+","+url;
            }
        }

        //BMS产品信息
        if(null!=backserverList&&backserverList.size()>0){
            for(ServerInfo info:backserverList){
                String url="http://"+info.getMachineInfo().getIp()+":"+info.getServerport();
                otherAddressUrl=otherAddressUrl+","+url;
            }
        }

        ////调用单机的catalina文件进行切换
        //二开remote指定e10的服务地址
        if(e10AddressUrl.length()>1){
            e10AddressUrl=e10AddressUrl.replaceFirst(",","");
            SystemMigrationLogger.info("开始给二开服务配置catalina.sh中的remote参数："+e10AddressUrl);
            for(ServerInfo info:secondevServerList){
                String catalinaFilePath=info.getInstallPath()+File.separator+"bin"+File.separator+"catalina.sh";
                /**
                 * 单机处理当前
                 */
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    boolean flag=remoteConfigReplace(catalinaFilePath,e10AddressUrl);
                    if(!flag){
                        SystemMigrationLogger.info("未找到"+catalinaFilePath+"文件，修改catalina.sh配置失败，请联系张三，李四协助修改");
                    }else{
                        SystemMigrationLogger.info("remote处理成功:"+catalinaFilePath);
                    }
                }else{
                    Map<String,Object> map = new HashMap<>();
                    map.put("catalinaFilePath",catalinaFilePath);
                    map.put("url",e10AddressUrl);
                    try {
                        // The first numeric argument, 21600000, equals 6 * 60 * 60 * 1000, the
                        // same figure migrationE10Server writes out for its node call; the second
                        // is 15000.
                        String respon= HttpClient.doPostSecurity("fixCatalinaShRemoteConfig", "e-monitor-robot-e10",info.getMachineInfo().getIp(),map,21600000,15000);
                        SystemMigrationLogger.info("代理节点"+info.getIpPortServerName()+"检测结果："+respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if(null==jsonObject||null==jsonObject.getString("status")||!"1".equals(jsonObject.getString("status"))){
                            SystemMigrationLogger.info(info.getMachineInfo().getIp()+"//"+respon);
                        }else {
                            SystemMigrationLogger.info("处理"+info.getMachineInfo().getIp()+",节点的"+catalinaFilePath+",remote参数失败，请联系张三，李四手动配置");
                            wsUtil.sendWsMessage("处理"+info.getMachineInfo().getIp()+",节点的"+catalinaFilePath+",remote参数失败，请联系张三，李四手动配置",0);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        SystemMigrationLogger.info(info.getMachineInfo().getIp()+"///fixCatalinaShRemoteConfig"+"解析代理节点返回值异常:"+e.toString());
                    }
                }
            }
        }
        //E10服务（单体）指定其他服务的地址
        if(otherAddressUrl.length()>1){
            // The same pass runs in the other direction: the secondev and backserver addresses go
            // into every E10 service's catalina.sh.
            otherAddressUrl=otherAddressUrl.replaceFirst(",","");
            SystemMigrationLogger.info("开始给E10单体服务配置catalina.sh中的remote参数:"+otherAddressUrl);
            for(ServerInfo info:e10ServerList){
                String catalinaFilePath=info.getInstallPath()+File.separator+"bin"+File.separator+"catalina.sh";
                /**
                 * 单机处理当前
                 */
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    // Unlike the secondev loop, a missing local catalina.sh here returns false at
                    // once, so E10 servers later in the list are not processed and fixConfig warns
                    // the user.
                    boolean flag=remoteConfigReplace(catalinaFilePath,otherAddressUrl);
                    if(!flag){
                        SystemMigrationLogger.info("未找到"+catalinaFilePath+"文件，修改catalina.sh配置失败，请联系张三，李四协助修改");
                        return flag;
                    }
                }else{
                    Map<String,Object> map = new HashMap<>();
                    map.put("catalinaFilePath",catalinaFilePath);
                    map.put("url",otherAddressUrl);
                    try {
                        String respon= HttpClient.doPostSecurity("fixCatalinaShRemoteConfig", "e-monitor-robot-e10",info.getMachineInfo().getIp(),map,21600000,15000);
                        SystemMigrationLogger.info("代理节点"+info.getIpPortServerName()+"检测结果："+respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if(null==jsonObject||null==jsonObject.getString("status")||!"1".equals(jsonObject.getString("status"))){
                            SystemMigrationLogger.info(info.getMachineInfo().getIp()+"//"+respon);
                        }else {
                            SystemMigrationLogger.info("处理"+info.getMachineInfo().getIp()+",节点的"+catalinaFilePath+",remote参数失败，请联系张三，李四手动配置");
                            wsUtil.sendWsMessage("处理"+info.getMachineInfo().getIp()+",节点的"+catalinaFilePath+",remote参数失败，请联系张三，李四手动配置",0);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        SystemMigrationLogger.info(info.getMachineInfo().getIp()+"///fixCatalinaShRemoteConfig"+"解析代理节点返回值异常:"+e.toString());
                    }
                }
            }

        }
        // Remote failures do not change the result; only a missing local E10 catalina.sh yields
        // false.
        return true;
    }

    /**
     * 修改catalina.sh中的remote 配置为
     */
    public boolean remoteConfigReplace(String catalinaFilePath,String url){
        try {
            File file=new File(catalinaFilePath);
            if(!file.exists()||!file.isFile()){
                SystemMigrationLogger.info("未找到"+catalinaFilePath+"文件，修改catalina.sh配置失败，请联系张三，李四协助修改");
                return false;
            }
            String fileStr=ZookeeperService.readFileToString(catalinaFilePath);
            // The dots in the pattern are regex wildcards and ".*?" stops at the first space;
            // since "." does not match a line break, a value that ends its line with no space
            // after it is not found.
            Pattern pattern=Pattern.compile("Dweaver.remote.discovery.server-addr=.*? ");
            Matcher m=pattern.matcher(fileStr);
            while (m.find()){
                String sourceStr=m.group();
                if(null==sourceStr){
                    continue;
                }
                // The trailing space is put back because the match consumed it; without it the
                // next option would be joined to the URL.
                String targetStr="Dweaver.remote.discovery.server-addr="+url+" ";
                SystemMigrationLogger.info("替换后的remote信息为:"+targetStr);
                replaceFileStr(catalinaFilePath,sourceStr,targetStr);
                return  true;
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("catalinaFilePath:"+catalinaFilePath);
            SystemMigrationLogger.info("替换catalina.sh中的配置异常："+e.toString());
        }
        return false;
    }

    public void replaceCatalinaShConfigAddress(){
        //查询E10访问的地址
        SystemMigrationLogger.info("处理所有业务服务的weaver.allinone.configcenter.address配置");
         // url stays empty when the lookup throws, no nginx is registered, or its ip or port is
         // blank; the check below then returns without editing anything.
         String url="";
        try {
            //查询nginx的IP信息
            List<ServerInfo> infoList= ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if(null!=infoList&&infoList.size()>0&&null!=infoList.get(0)){
                ServerInfo info=infoList.get(0);
                String ip = info.getMachineInfo().getIp();
                String port = info.getServerport();
                if(null!=ip&&ip.length()>0&&null!=port&&port.length()>0){
                    url="http://"+ip+":"+port;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取E10访问地址出现错误"+e.toString());
        }
        if(url.length()<1){
            SystemMigrationLogger.info("未获取到NG地址信息:"+url);
            return;
        }
        /**
         * E10各微服务的服务信息
         */
        try {
            // Each E10_MICRO service is handled on its own: local ones through
            // allinoneConfigCenterAddress, remote ones through the replaceCatalinaShConfigAddress
            // action on their host.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            if (infoList.size()>0){
                for (ServerInfo info:infoList){
                    // contains, not equals, is used, so weaver-im-leveldb, weaver-open-gateway and
                    // any name holding these words are also left untouched.
                    if(info.getServerName().contains("weaver-im") || info.getServerName().contains("serverless") || info.getServerName().contains("gateway")){
                        SystemMigrationLogger.info("不需要处理catalina.sh检测:"+ info.getServerName());
                        continue;
                    }
                    String catalinaShPath = info.getInstallPath() + File.separator +"bin" + File.separator + "catalina.sh";
                    // The existence test comes before the edit so a missing local file is skipped
                    // with a log line instead of reaching the regex step.
                    if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())){
                        //处理本机catalina.sh文件
                        if(!new File(catalinaShPath).exists()||!new File(catalinaShPath).isFile()){
                            SystemMigrationLogger.info("找不到改文件，不进行weaver.allinone.configcenter.address配置修改，catalinaShPath:"+catalinaShPath);
                            continue;
                        }
                        SystemMigrationLogger.info("处理："+info.getIpPortServerName()+"中catalian.sh的configcenter配置");
                        boolean flag=allinoneConfigCenterAddress(catalinaShPath,url);
                        if(!flag){
                            wsUtil.sendWsMessage("更换weaver.allinone.configcenter.addres失败，请联系张三协助确认"+info.getIpPortServerName()+",服务catalina.sh的启动参数",0);
                        }
                        // This continue keeps a local service from also being sent to a node.
                        continue;
                    }

                    /**
                     * 处理其余的业务服务
                     */
                        Map<String,Object> map = new HashMap<>();
                        // The remote action receives the same two values the local method takes:
                        // the catalina.sh path on that host and the nginx URL.
                        map.put("catalinaFilePath",catalinaShPath);
                        map.put("url",url);
                        try {
                            String respon= HttpClient.doPostSecurity("replaceCatalinaShConfigAddress", "e-monitor-robot-e10",info.getMachineInfo().getIp(),map,21600000,15000);
                            SystemMigrationLogger.info("代理节点"+info.getIpPortServerName()+"检测结果："+respon);
                            JSONObject jsonObject = JSON.parseObject(respon);
                            if(null==jsonObject||null==jsonObject.getString("status")||!"1".equals(jsonObject.getString("status"))){
                                SystemMigrationLogger.info(info.getMachineInfo().getIp()+"//"+respon);
                            }else {
                                SystemMigrationLogger.info("处理"+info.getMachineInfo().getIp()+",节点的"+catalinaShPath+",configcenter参数失败，请联系张三，李四手动配置");
                                wsUtil.sendWsMessage("处理"+info.getMachineInfo().getIp()+",节点的"+catalinaShPath+",configcenter参数失败，请联系张三，李四手动配置",0);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            SystemMigrationLogger.info(info.getMachineInfo().getIp()+"///fixCatalinaShRemoteConfig"+"解析代理节点返回值异常:"+e.toString());
                        }


                }
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("处理业务服务配置抛出异常:"+e.toString());
        }


    }

    public boolean allinoneConfigCenterAddress(String catalinaFilePath, String url) {
        try {
            if (new File(catalinaFilePath).exists() && new File(catalinaFilePath).isFile()) {
                //找到catalina中需要进行替换的对应配置项
                String fileStr = ZookeeperService.readFileToString(catalinaFilePath);
                Pattern pattern = Pattern.compile("weaver.allinone.configcenter.address=.*? ");
                Matcher m = pattern.matcher(fileStr);
                while (m.find()) {
                    //原始配置项内容
                    String sourceStr = m.group();
                    if (null == sourceStr) {
                        continue;
                    }
                    //目标配置项内容
                    String targetStr = "weaver.allinone.configcenter.address=" + url + " ";
                    SystemMigrationLogger.info("替换后的configcenter也就是E10访问地址信息为:" + targetStr);
                    //通过替换方法进行内容替换,替换成功返回True
                    boolean flag = replaceFileStr(catalinaFilePath, sourceStr, targetStr);
                    //若为True，代表替换成功
                    SystemMigrationLogger.info("替换结果:" + flag);
                    return flag;
                }
            } else {
                SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系李明，陈静协助修改");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("catalinaFilePath:" + catalinaFilePath);
            SystemMigrationLogger.info("替换catalina.sh中的配置异常：" + e.toString());
            return false;
        }
        return false;
    }


    /**
     * Reports each source IP still present in an E10_MICRO service's start files, skipping every
     * name containing weaver-im. On the constant local machine, gateway services are read from
     * regist.sh directly under the install path and others from bin/catalina.sh; services
     * elsewhere go to the checkSourceIpExistNowEnv action on their host. Matching is plain
     * substring, so source IP "a.b.c.1" is also reported for text "a.b.c.15". One message is sent
     * per IP found.
     */
    private void checkCatalinaSh(List<String> ipList, List<ServerInfo> infoList) {
        for (ServerInfo info : infoList) {
            //非E10微服务,直接跳过 weaver-im 跳过
            if (info.getServertype().equals("E10_MICRO") && !info.getServerName().contains("weaver-im")) {
                SystemMigrationLogger.info("开始检测:" + info.getServerName() + "的中间件配置是否正常");
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    if (info.getServerName().contains("gateway")) {
                        String registerSh = info.getInstallPath() + File.separator + "regist.sh";
                        String contentStr = NacosBakProperties.readFileToString(registerSh);
                        for (String ip : ipList) {
                            if (contentStr.contains(ip)) {
                                wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() +
                                        ",regist.sh中存在源环境IP" + ip + "配置，联系李明或陈静确认是否要调整", 0);
                            }
                        }
                    } else {
                        // A missing catalina.sh is skipped without any message.
                        String catalinaSh = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                        File file = new File(catalinaSh);
                        // 文件存在且是一个实体文件
                        if (file.exists() && file.isFile()) {
                            String contentStr = NacosBakProperties.readFileToString(catalinaSh);
                            for (String ip : ipList) {
                                if (contentStr.contains(ip)) {
                                    wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() + "的catalina.sh中存在源环境IP配置" + ip +
                                            "，联系李明或陈静确认是否要调整", 0);
                                }
                            }
                        }
                    }
                } else {
                    //获取该服务的服务名和服务的安装目录 PATH，交由代理节点检测
                    String serverName = info.getServerName();
                    String installPath = info.getInstallPath();
                    // ips starts empty and gains ",ip" per entry, so two IPs are sent as
                    // ",ip1,ip2" with the leading comma kept.
                    String ips = "";
                    for (String ip : ipList) {
                        ips = ips + "," + ip;
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("serverName", serverName);
                    map.put("installPath", installPath);
                    map.put("ips", ips);
                    try {
                        String respon = HttpClient.doPostSecurity("checkSourceIpExistNowEnv", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
                        SystemMigrationLogger.info("代理节点" + info.getIpPortServerName() + "检测结果：" + respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        // For this action a status of "1" means the node found leftovers, and its
                        // msg text is forwarded to the user; any other reply is only logged.
                        if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                            //结果有报错的
                            String msg = jsonObject.getString("msg");
                            wsUtil.sendWsMessage(msg, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("checkSourceIpExistNowEnv解析代理节点返回值异常:" + e.toString());
                    }
                }

            }
        }
    }

    /**
     * 检测nacosData配置文件中是否还有源环境的IP信息存在
     */
    private void checkNacosData(List<String> ipList, File dir) {
        // Walks each subfolder of the migration directory whose name starts with nacosData, loads
        // every file in it as a properties file and reports each value containing a source IP.
        // Values that also contain "jdbc" are skipped, so datasource URLs never produce a message.
        // One message is sent per key and IP pair, so a value holding two source IPs yields two
        // messages. Any exception, including one from a single file, ends the whole scan with a
        // log line.
        try {
            for (File fi : dir.listFiles()) {
                if (fi.isDirectory() && fi.getName().startsWith("nacosData")) {
                    SystemMigrationLogger.info("开始解析处理当前" + fi.getAbsolutePath() + "配置文件是否还包含历史IP");
                    File[] nacosFiles = fi.listFiles();
                    if (null != nacosFiles && nacosFiles.length > 0) {
                        for (File file : nacosFiles) {
                            Properties prop = PropUtil.getProperties(file);
                            Set<Object> keySet = prop.keySet();
                            if (null != keySet && keySet.size() > 0) {
                                for (Object key : keySet) {
                                    String value = prop.get(key).toString();
                                    for (String ip : ipList) {
                                        if (value.contains(ip) && !value.contains("jdbc")) {
                                            wsUtil.sendWsMessage("配置文件" + file.getAbsolutePath() + "//中存在源环境的IP：" + ip + "//对应key为：" + key + "请联系李明或陈静确认修复", 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测nacosData配置文件中是否存在源环境IP信息失败:" + e.toString());
        }
    }


    /**
     * Appends each non-empty ip from queryLastMachineSql to the caller's list and drops null or
     * empty values. Duplicates are kept, so an IP stored on two rows is checked and reported
     * twice.
     */
    private void getSourceMachineIp(List<String> ipList) {
        List<Map<String, Object>> list = jdbcTemplate.queryForList(queryLastMachineSql);
        if (null != list && list.size() > 0) {
            for (Map<String, Object> map : list) {
                Object ipValue = map.get("ip");
                String ip = null == ipValue ? null : ipValue.toString();
                if (null != ip && ip.length() > 0) {
                    ipList.add(ip);
                }
            }
        }
    }


    /**
     * Used only by initE10MicroConfig to store each entry read from E10MicroServer.json.
     */
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();


    /**
     * Shorthand for an informational message of type 0.
     */
    private void showMsg(String msg) {
        showMsg(msg, 0);
    }

    /**
     * Sends to the user, the migration log and the xcMigation log together, but only when wsUtil
     * is set; with a null wsUtil the message is dropped from all three. Type 1 is passed for
     * messages that stop a run, 0 for progress.
     */
    private void showMsg(String msg, Integer type) {
        if (wsUtil != null) {
            SystemMigrationLogger.info(msg);
            wsUtil.sendWsMessage(msg, type);
            LogUtil.writeLog("xcMigation", "", msg);
        }
    }

    /**
     * 录入该环境部署的项目信息
     */
    public boolean insertServerMachine() {
        // Writes one server_machine row per planned entity in MigrationService.distributeEntities,
        // with a 32-character id made from a random UUID without dashes and type E10_MICRO. The
        // product name comes from MicroServerManager's mapping of server name to product. Returns
        // true in every case, including an empty or null plan.
        if (null != MigrationService.distributeEntities && MigrationService.distributeEntities.size() > 0) {
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                ServerMachine serverMachine = new ServerMachine();
                serverMachine.setId(UUID.randomUUID().toString().replaceAll("-", ""));
                serverMachine.setTaskId(entity.getTaskId());
                serverMachine.setServerType("E10_MICRO");
                serverMachine.setServerName(entity.getServerName());//该环境部署的服务在当前环境实际运行的服务名
                serverMachine.setMachineId(entity.getMachineId());//当前部署的机器信息
                // equals is exact, so only weaver-im records its source port and install path
                // (lastPort, lastInstallPath); weaver-im-leveldb and all others record the planned
                // target values.
                if (entity.getServerName().equals("weaver-im")) {
                    serverMachine.setServerPort(entity.getLastPort());
                    serverMachine.setInstallPath(entity.getLastInstallPath());
                    SystemMigrationLogger.info("weaver-im:installPath:" + entity.getLastInstallPath());
                } else {
                    serverMachine.setServerPort(entity.getPort());
                    serverMachine.setInstallPath(entity.getInstallPath());
                }

                //这里需要根据serverName查找对应productName,通过 MicroServerManager 获取 关联关系

                String productName = MicroServerManager.getInstance().getProductByServerName(entity.getServerName());
                SystemMigrationLogger.info("根据serverName:" + entity.getServerName() + "//找对应的productName:" + productName);
                serverMachine.setProductName(productName);
                MicroServerManager.getInstance().saveServerAndMachine(serverMachine);
            }
        }
        return true;

    }

    /**
     * Reads a boolean "status" from a JSON reply. Non-JSON text, null input or a missing field all
     * give false, with parse errors written to the transfer log. Used for the output of the memory
     * and port update scripts.
     */
    public boolean checkResult(String str) {
        Boolean status = false;
        try {
            status = JSON.parseObject(str).getBoolean("status");
        } catch (Exception e) {
            LogUtil.writeLog("transfer", "", XcUtils.getExceptionString(e));
        }
        return Boolean.TRUE.equals(status);
    }

    /**
     * 准备程序包
     */
    public synchronized boolean prepareInstallPacket() {
        // synchronized on this instance only, so two threads sharing one service object cannot
        // prepare packets at once; separate instances are not held back by it.
        return MiddlewareContext.prepareInstallPacket();
    }

    /**
     * Shared by every instance and both migration paths: each entry is a complete UPDATE that sets
     * a server_machine row to status 4, enabled, with its final install path. migrationE10ServerXc
     * and migrationE10Server run the whole set and then replace it with an empty one. As a HashSet
     * it drops identical statements and runs them in no fixed order.
     */
    public static Set<String> updateE10ServerMachineSet = new HashSet<>();

    //开始安装 micro
    public boolean migrationE10ServerXc(String taskId) {
        // Three guards run before any work: an empty taskId, an empty migration uuid read from
        // uuidFile.txt under MIGRATION_DIR, and a failed node connectivity check. Each returns
        // false with a type-1 message. The uuid names the folder under MIGRATION_DIR that holds
        // the plan file and the packages of this migration.
        if (StringUtils.isEmpty(taskId)) {
            showMsg("已有迁移任务,请等待上次迁移完成", 1);
            return false;
        }
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        if (StringUtils.isEmpty(migration_uuid)) {
            showMsg("未读取到持久化的migration_uuid值,暂停迁移微服务", 1);
            return false;
        }
        // This guard calls wsUtil directly, unlike the two above it, so it needs the service to be
        // built with a MigrationWsUtil.
        if (!EnvCheck.checkRobotStatus()) {
            wsUtil.sendWsMessage("迁移检查代理节点联通性不通过,暂停迁移微服务", 1);
            SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
            return false;
        }
        try {
            // Packet preparation is skipped only for a tomcat target; that branch later ships an
            // apache-tomcat archive from ECOLOGY_TOOLS instead of the middleware package.
            if (!StringUtils.equals(PlatformConfigHelper.migrationTarget, "tomcat")) prepareInstallPacket();
            ArrayList<MigrationInfo> migrationInfos = new ArrayList<>();
            List<MigrationDistributeEntity> distributeEntities = MigrationService.distributeEntities;
            LogUtil.writeLog("xcMigation", "", "缓存中的安装计划" + (MigrationService.distributeEntities == null ? "null" : JSONUtil.toJsonPrettyStr(distributeEntities)));
            // The list that drives the run comes from getInstallPlan, which reads
            // installPlanList.info and keeps only entries not yet at status 4; the cached
            // MigrationService list above is only logged.
            distributeEntities = getInstallPlan(taskId, migration_uuid);
            LogUtil.writeLog("xcMigation", "", "计划安装任务");
            //保存安装计划
            String msg = JSONUtil.toJsonPrettyStr(distributeEntities);
            LogUtil.writeLog("xcMigation", "", msg);
            // getInstallPlan returns a list only when installPlanList.info already exists, and
            // saveInstallPlan writes only when it does not, so this call keeps the stored plan as
            // it is.
            saveInstallPlan(msg,migration_uuid);
            // Grouping by target IP lets every package for one host be prepared and sent before
            // the next host.
            Map<String, List<MigrationDistributeEntity>> installPlan = distributeEntities.stream().collect(Collectors.groupingBy(d -> d.getIp()));
            //准备安装包
            ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
            // Maps package name to its transfer record; if two records share a name, the first one
            // is kept.
            Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));
            LogUtil.writeLog("xcMigation", "", "transferInfoMap   " + JSONUtil.toJsonPrettyStr(transferInfoMap));
            //处理通信软件
            List<MigrationDistributeEntity> imInstallPlan = distributeEntities.stream().filter(e -> "weaver-im".equals(e.getServerName())).collect(Collectors.toList());
            List<MigrationDistributeEntity> imLeveldbInstallPlan = distributeEntities.stream().filter(e -> "weaver-im-leveldb".equals(e.getServerName())).collect(Collectors.toList());
            //先处理各台安装微服务
            for (Map.Entry<String, List<MigrationDistributeEntity>> entry : installPlan.entrySet()) {
                String ip = entry.getKey();
                List<MigrationDistributeEntity> installList = entry.getValue();
                showMsg(String.format("开始准备[%s]安装包%s", ip, installList.stream().map(i -> i.getServerName()).collect(Collectors.toList())));
                //遍历微服务安装包
                for (MigrationDistributeEntity migrationDistributeEntity : installList) {
                    String lastInstallPath = migrationDistributeEntity.getLastInstallPath();
                    String installPath = migrationDistributeEntity.getInstallPath();
                    String xmx = migrationDistributeEntity.getLastXmx();
                    String port = migrationDistributeEntity.getPort();
                    String serverName = migrationDistributeEntity.getServerName();
                    // The package is looked up by the last path segment of the source install
                    // path; for a lastInstallPath of "/a/b/weaver-x" the key is "weaver-x".
                    // Services with no matching transfer record are skipped with a message.
                    String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                    TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                    LogUtil.writeLog("xcMigation", "", serverFileName + "   transferInfo   " + (transferInfo == null));
                    if (transferInfo == null) {
                        showMsg(String.format("未找到%s对应的安装包,跳过该服务", serverName));
                        continue;
                    }
                    // Packages sit under AnsibleConfig.E_MONITOR_ROOT_PATH, and all repacking
                    // below runs in the folder that contains the package, so the temporary app
                    // folder and the output files land beside it.
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                    String warName = transferInfo.getName();
                    //加工安装包 在安装包所在目录下处理
                    String xxx_transferPath = Paths.get(serverPathInEmonitor).getParent().toString();
                    String warPath = "";
                    String versionPath = "";
                    String appFileName = "";
                    //处理网关服
                    if (serverName.matches("weaver-gateway|weaver-open-gateway")) {
                        appFileName = warName + ".jar";
                        List<String> prepare = Arrays.asList(
                                "cd " + xxx_transferPath + ";unzip -o " + appFileName + ".zip -d app;",
                                "cd " + xxx_transferPath + "/app" + ";" + "zip -r version.zip " + TransferUtils.warDirs.replace("webapps", "")
                        );
                        for (String cmd : prepare) {
                            // Each command runs in a local shell under the "transfer" log name;
                            // its result is not checked here.
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                        warPath = xxx_transferPath + "/app/" + appFileName;
                        versionPath = xxx_transferPath + "/app" + "/version.zip";
                    } else if ("weaver-im".equals(serverName)) {
                        showMsg("weaver-im跳过，单独处理");
                        continue;
                    } else if ("weaver-im-leveldb".equals(serverName)) {
                        showMsg("weaver-im-leveldb跳过，单独处理");
                        continue;
                    } else {
                        // Other services are repacked as a war: webapps.zip is unpacked into app,
                        // version.zip is built from warDirs, the ROOT contents are zipped into
                        // <warName>.war, both archives are moved up one level and app is removed.
                        // The two moves must come before "rm -rf app", which would otherwise
                        // delete the new archives. "y|" answers any overwrite prompt from mv.
                        appFileName = warName + ".war";
                        List<String> prepare = Arrays.asList(
                                "cd " + xxx_transferPath + ";unzip -o " + "webapps.zip -d app;",
                                "cd " + xxx_transferPath + "/app" + ";" + "zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                                "cd " + xxx_transferPath + "/app/webapps/ROOT" + ";" + "zip -r " + appFileName + " *;",
                                "y|mv " + xxx_transferPath + "/app/version.zip" + " " + xxx_transferPath,
                                "y|mv " + xxx_transferPath + "/app/webapps/ROOT/" + appFileName + " " + xxx_transferPath,
                                "rm -rf " + xxx_transferPath + "/app");
                        for (String cmd : prepare) {
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                        warPath = xxx_transferPath + "/" + appFileName;
                        versionPath = xxx_transferPath + "/version.zip";
                    }
                    //收集中间件迁移相关参数
                    MigrationInfo migrationInfo = MigrationInfo.builder().ip(ip).machineId("").warName(warName)
                            .serverName(serverName).installPath(installPath).versionPath(versionPath)
                            .port(Integer.valueOf(port)).xmx(StringUtils.isEmpty(xmx) ? 2048l : Long.valueOf(xmx))
                            .build();
                    // lastXmx defaults to 2048 when empty, and port goes through Integer.valueOf,
                    // so a non-numeric port throws and ends the whole run through the outer catch.
                    // machineId is left empty in this record.
                    migrationInfos.add(migrationInfo);
                    // The package goes to <monitorDir>/package/xcMigration/<TOMCAT> on the target,
                    // the same folder later given to setConfig and the install script.
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
                    //组装部署路径
                    String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
                    //同步发送安装包
                    XcShellUtils.sendFileRemoteWithResult(ip, warPath, doInstallPath);
                    // The reported result is a fresh existence check of the remote file, not the
                    // return value of the send.
                    showMsg(String.format("发送应用包%s到%s结果%s", serverName, ip, XcShellUtils.isRemoteFileExist(ip, doInstallPath + "/" + appFileName)));
                }
            }
            //处理micro安装 按ip分组
            Map<String, List<MigrationInfo>> migrationInfolistMap = migrationInfos.stream().collect(Collectors.groupingBy(MigrationInfo::getIp));
            for (Map.Entry<String, List<MigrationInfo>> entry : migrationInfolistMap.entrySet()) {
                String ip = entry.getKey();
                //处理micro服务对应端口
                Optional<MigrationInfo> weaverOpenGateway = migrationInfos.stream().filter(m -> StringUtils.equals(m.getServerName(), "weaver-open-gateway") && StringUtils.equals(m.getIp(), ip)).findFirst();
                Optional<MigrationInfo> weaverGateway = migrationInfos.stream().filter(m -> StringUtils.equals(m.getServerName(), "weaver-gateway") && StringUtils.equals(m.getIp(), ip)).findFirst();
                //没有网关时端口取1
                Integer openGatewayPort = weaverOpenGateway.isPresent() ? weaverOpenGateway.get().getPort() : 1;
                Integer gatewayPort = weaverGateway.isPresent() ? weaverGateway.get().getPort() : 1;
                List<MigrationInfo> value = entry.getValue();
                //仅获取的安装微服务部署path 考虑到多应用部署在一个目录下 所以只取单个IP第一个部署路径
                String installPath = value.get(0).getInstallPath();
                //处理每台服务器的路径 需根据服务器上的路径与写入数据库的区别
                String openContainerInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "openContainerInstall");
                // With openContainerInstall set to "0" the path gets the first server name from
                // ServerNameUtil appended unless it already contains it; with that name N, "/data"
                // becomes "/data/N" while "/data/N/x" is kept.
                if (StringUtils.equals(openContainerInstall, "0")) {
                    installPath = (installPath.contains(ServerNameUtil.getServerNameByIndex(0)) ? installPath : XcUtils.beautyPath(installPath + "/" + ServerNameUtil.getServerNameByIndex(0)));
                }
                // machineId and the package folder used by the send step are taken again from this
                // IP's machine record.
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
                String machineId = machineInfo.getId();
                String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
                //获取micro的部署环境deploy
                String deploy = getDeploy();
                showMsg("部署环境模式:" + deploy);
                //上传安装包
                boolean migTomcat = StringUtils.equals("tomcat", PlatformConfigHelper.migrationTarget);
                if (migTomcat) {
                    File[] tomcatFiles = new File(InstallConstant.ECOLOGY_TOOLS).listFiles(f -> f.getName().contains("apache-tomcat"));
                    File file = (tomcatFiles == null || tomcatFiles.length == 0) ? null : tomcatFiles[0];
                    if (file == null) {
                        showMsg("未找到apache-tomcat安装包");
                        return false;
                    }
                    XcShellUtils.sendFileRemote(ip, file.getAbsolutePath(), doInstallPath);
                    //上传完成后解压
                    String script = "cd " + doInstallPath + ";" + "unzip -o -j  " + file.getName();
                    XcShellUtils.doLinuxShellRemote2(ip, script);
                    //arm机器另发7zzs
                    if (MiddlewareContext.isArm(ip)) {
                        XcShellUtils.sendFileRemote(ip, InstallConstant.XC_TOOLS_XC + "7zzs/arm/7zzs", doInstallPath);
                        XcShellUtils.doLinuxShellRemote(ip, "chmod +x " + doInstallPath + "/7zzs");
                    }
                } else {
                    //上传安装包
                    for (String file : Arrays.asList(InstallConstant.E10MONITOR_JAR, InstallConstant.SERVER_JAR, InstallConstant.BES_WEBSOCKET, InstallConstant.infor_WEBSOCKET, MiddlewareContext.getMiddlewarePkgPath())) {
                        XcShellUtils.sendFileRemote(ip, file, doInstallPath);
                    }
                }
                // Passes the package folder, machine, install path, both gateway ports and deploy
                // mode to InstallMicroService.setConfig before the install script runs.
                new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, installPath, String.valueOf(gatewayPort), String.valueOf(openGatewayPort), deploy, "", 1);
                // Fills empty register-mode and configcenter values in the install.conf of the
                // same folder; its result is only shown.
                showMsg(ip + " updateRegisterMode执行结果：" + updateRegisterMode(ip, doInstallPath));
                //拼接安装参数CSV
                String wars = value.stream().map(m -> m.getWarName().split("\\.")[0]).collect(Collectors.joining(","));
                showMsg("开始安装迁移后微服务");
                //执行远程安装微服务
                String script = "";
                XcShellResult result1 = null;
                if (migTomcat) {
                    script = "cd " + doInstallPath + ";" + "sh install.sh";
                    result1 = XcShellUtils.doLinuxShellRemote2(ip, script);
                } else {
                    //拼接参数-wars weaver-open-gateway,weaver-gateway
                    script = "cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail", " " + wars + "|tail");
                    result1 = XcShellUtils.doLinuxShellRemote2(ip, script);
                }
                showMsg(String.format("%s[%s]安装结果%s", ip, script, result1.toString()));
                // Success is judged from the script output: the tomcat installer must print
                // "status":"true" and no 7zzs exec error, while the other installer's output must
                // contain no "Exception" and parse as JSON. Any failure returns false at once,
                // skipping the remaining IPs, the weaver-im handling and the queued SQL.
                if (migTomcat) {
                    //以成功为条件判断服务
                    if (!result1.getResult().contains("\"status\":\"true\"") || result1.getResult().contains("7zzs: cannot execute binary")) {
                        showMsg(ip+"安装失败");
                        return false;
                    }
                } else {
                    try {
                        if (result1.getResult().contains("Exception")) {
                            showMsg(ip+"安装失败");
                            return false;
                        }
                        JSONUtil.parseObj(result1.getResult());
                    } catch (Exception e) {
                        //以成功为条件判断服务
                        showMsg(ip+"安装失败");
                        return false;
                    }
                }

                //执行远程替换war或ROOT包
                for (MigrationInfo migrationInfo : value) {
                    String targetIp = migrationInfo.getIp();
                    String serverName = migrationInfo.getServerName();
                    String warName = migrationInfo.getWarName();
                    String versionPath = migrationInfo.getVersionPath();
                    //替换应用包路径
                    String versionRemoteDir = "";
                    // The new deploy type keeps each app directly under installPath; otherwise the
                    // middleware domain fragment sits between them.
                    if (PlatformConfigHelper.isNewDeployType()) {
                        //由于部署路径不完整改为手动拼接 先取到最后一层
                        versionRemoteDir = installPath + "/" + warName;
                    } else {
                        //由于部署路径不完整改为手动拼接 先取到最后一层
                        versionRemoteDir = installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                    }
                    // matches needs the whole name to be one of the three, so a name like
                    // weaver-gateway-x takes the memory and port branch.
                    if (warName.matches("weaver-open-gateway|weaver-gateway|weaver-im")) {
                        showMsg(String.format("[ %s ][ %s ]无需修改内存端口", targetIp, warName));
                        XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                        XcShellResult unzip = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";" + "unzip -o version.zip");
                        showMsg(String.format("[ %s ][ %s ]---[版本信息 %s]", targetIp, warName, unzip.isSuccess()));
                    } else {
                        Integer port = migrationInfo.getPort();
                        Long xmx = migrationInfo.getXmx();
                        showMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", targetIp, warName, port, xmx));
                        //发送版本文件
                        XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                        // For tomcat, server.xml gets the port and catalina.sh gets xms and xmx
                        // both set to the planned xmx with "m", so 2048 gives "2048m" for both.
                        if (migTomcat) {
                            //包路径+wars名称+conf+server.xml
                            String serverConfigPath = installPath + File.separator + warName + File.separator + "conf" + File.separator + "server.xml";
                            //修改端口
                            boolean updatePort = TomcatUtil.updateTomcatPort(machineId, serverConfigPath, port, warName);
                            //修改catalina.sh中的xms和xmx
                            String filePath = installPath + File.separator + warName + File.separator + "bin" + File.separator + "catalina.sh";
                            Map<String, Object> map = ConfigManageService.getInstance().modifyConfigByPath("xms", xmx + "m", filePath, targetIp);
                            Map<String, Object> map1 = ConfigManageService.getInstance().modifyConfigByPath("xmx", xmx + "m", filePath, targetIp);

                            XcShellResult unzip = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";" + "unzip -o version.zip");
                            showMsg(String.format("[ %s ]修改结果[内存 %s , %s]---[端口 %s , %s]---[版本信息 %s]", targetIp, filePath, JSONUtil.toJsonStr(map) + " "+JSONUtil.toJsonStr(map1), serverConfigPath, updatePort, unzip.isSuccess()));
                        } else {
                            //修改内存
                            String updateMem = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getMemUpdateSh(installPath, xmx, warName)).replace("\n", "");
                            //修改端口
                            String updatePort = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getServerUpdatePortSh(installPath, warName, port)).replace("\n", "");
                            // The middleware scripts print JSON; checkResult turns each reply into
                            // true only for a "status" of true.
                            XcShellResult unzip = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";" + "unzip -o version.zip");
                            showMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", targetIp, checkResult(updateMem), checkResult(updatePort), unzip.isSuccess()));
                        }
                    }
                    //跟新激活服务器状态
                    String update_server_machineSql = " update server_machine set status =4 ," + "install_path='" + XcUtils.beautyPath((PlatformConfigHelper.isNewDeployType() ? installPath + "/" + warName : installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName)).replace("'", "''") + "',enable=1 "
                            + "where task_Id='" + taskId.replace("'", "''") + "' and server_name='" + serverName.replace("'", "''") + "'  and machine_id='" + machineId.replace("'", "''") + "'";
                    // The install_path written is the same folder that received the version files.
                    // Single quotes in the values are doubled so they stay inside the SQL string
                    // literals. The statement only runs after every IP has been handled.
                    updateE10ServerMachineSet.add(update_server_machineSql);
                }
            }
            //处理weaver-im
            showMsg("开始处理weaver-im");
            // For each weaver-im entry the package is copied into this migration's folder under
            // its source file name, rewritten locally by handleRobotNodeWeaverImMsg, sent to the
            // parent of the install path, unpacked there and its shell scripts made executable.
            for (MigrationDistributeEntity im : imInstallPlan) {
                String sourceFileName = im.getSourceFileName();
                String installPath = im.getInstallPath();
                String machineId = im.getMachineId();
                String ip = im.getIp();
                String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
                String lastInstallPath = im.getLastInstallPath();
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                if (transferInfo == null) {
                    showMsg(String.format("未找到%s对应的安装包,跳过该服务", im.getServerName()));
                    continue;
                }
                String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                // The copy must come first, because handleRobotNodeWeaverImMsg reads and re-zips
                // the file at sourceFileAbsPath.
                FileUtils.copy(new File(serverPathInEmonitor), new File(sourceFileAbsPath));
                //下发机器人节点
                handleRobotNodeWeaverImMsg(im, migration_uuid, im.getIp());
                showMsg(ip + "开始发送weaver-im");
                XcShellResult xcShellResult = XcShellUtils.sendFileRemoteWithResult(ip, sourceFileAbsPath, Paths.get(installPath).getParent().toString());
                showMsg(ip + " weaver-im发送结果:" + xcShellResult);
                // Unpacking happens in the parent folder, so the archive's top folder becomes the
                // install folder itself.
                xcShellResult = XcShellUtils.doLinuxShellRemote2(ip, "cd " + Paths.get(installPath).getParent().toString() + ";" + "unzip -o " + sourceFileName);
                boolean success = xcShellResult.isSuccess();
                showMsg(ip + " weaver-im解压结果:" + success);
                if (success) {
                    // chmod runs only after a successful unzip; otherwise the result shown below
                    // is the failed unzip.
                    xcShellResult = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + "&&" + "find . -name \"*.sh\" -exec chmod +x {} \\;");
                }
                showMsg(ip + " weaver-im脚本赋权结果:" + xcShellResult);

                // weaver-im records its planned install path, which is where the archive was
                // unpacked.
                String update_server_machineSql = " update server_machine set status =4 ," + "install_path='" + installPath.replace("'", "''") + "',enable=1 "
                        + "where task_Id='" + taskId.replace("'", "''") + "' and server_name='weaver-im'  and machine_id='" + machineId.replace("'", "''") + "'";
                updateE10ServerMachineSet.add(update_server_machineSql);
            }
            //处理weaver-im-leveldb
            showMsg("开始处理weaver-im-leveldb");
            for (MigrationDistributeEntity imleveldb : imLeveldbInstallPlan) {
                String installPath = imleveldb.getInstallPath();
                String machineId = imleveldb.getMachineId();
                String ip = imleveldb.getIp();
                String lastInstallPath = imleveldb.getLastInstallPath();
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                if (transferInfo == null) {
                    showMsg(String.format("未找到%s对应的安装包,跳过该服务", imleveldb.getServerName()));
                    continue;
                }
                String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                // The path is cut right after "weaver-im-leveldb-install", which is 25 characters
                // long, and its parent taken: "/d/x/weaver-im-leveldb-install/node" gives "/d/x",
                // where the package is sent and unpacked.
                String targetPath = Paths.get(installPath.substring(0, installPath.indexOf("weaver-im-leveldb-install") + 25)).getParent().toString();
                XcShellResult xcShellResult = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor, targetPath);
                showMsg("weaver-im-leveldb发送结果" + xcShellResult);
                xcShellResult = XcShellUtils.doLinuxShellRemote2(ip, "cd " + targetPath + ";" + "unzip -o " + Paths.get(serverPathInEmonitor).getFileName());
                showMsg("weaver-im-leveldb解压结果" + xcShellResult.isSuccess());
                String update_server_machineSql = " update server_machine set status =4 ," + "install_path='" + installPath.replace("'", "''") + "',enable=1 "
                        + "where task_Id='" + taskId.replace("'", "''") + "' and server_name='weaver-im-leveldb'  and machine_id='" + machineId.replace("'", "''") + "'";
                updateE10ServerMachineSet.add(update_server_machineSql);
            }

            // All queued statements, including any left by an earlier call, run here; each update
            // count is shown and the set is replaced with an empty one.
            if (!CollectionUtils.isEmpty(updateE10ServerMachineSet)) {
                for (String sql : updateE10ServerMachineSet) {
                    int update = jdbcTemplate.update(sql);
                    showMsg(sql + "执行结果:" + update);

                }
                updateE10ServerMachineSet = new HashSet<String>();

            }
            //还原build
            try{
                // A failed build restore only shows a message; the registry sync still runs.
                handlerE10Build(migration_uuid);
            }catch (Exception e){
                showMsg("build还原失败，手动处理");
            }


            //强制同步注册中心数据
            Thread.sleep(2000);
            // After a two-second pause, the services the task installed are registered and every
            // ServerInfo is pushed through the sync.
            SyncServerIdService.registerInstalledServers(taskId);
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if (null != infoList && infoList.size()>0) {

                for (ServerInfo info:infoList) {
                    SyncServerIdService.syncServerInfo(info);
                }

            }
            showMsg("迁移微服务过程结束");

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception ends the run with false; services already installed stay as they are
            // and statements not yet run stay in the shared set.
            showMsg("迁移微服务过程抛出异常，迁移失败:" + XcUtils.getExceptionString(e), 1);
            return false;
        }
        return true;
    }

    /**
     * Reads the register mode from ZipFolderService.REGISTER_MODE and fills empty values in
     * Other_Args of install.conf under doInstallPath. The file is read and written locally when ip
     * belongs to the master monitor, otherwise through RemoteFileUtil on that host. Every property
     * is written back, not only Other_Args. Returns false when the mode, the file or Other_Args is
     * missing; only IOException is caught, so other exceptions reach the caller.
     */
    public boolean updateRegisterMode(String ip, String doInstallPath ) {
        String mode = "";
        try {
            mode = XcUtils.readContent2String(ZipFolderService.REGISTER_MODE).trim();
            if (StringUtils.isEmpty(mode)) {
                showMsg("未获取到register_mode");
                return false;
            }
            boolean isMonitorMaster= MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip) ;
            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    showMsg("未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    propMap.put(entry.getKey()+"", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if(ObjectUtils.isEmpty(propAll)){
                    showMsg("未获取到"+installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry : propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }
            if (ObjectUtils.isEmpty(propMap.get("Other_Args"))) {
                showMsg("未获取到Other_Args");
                return false;
            }
            boolean succ = false;
            String otherArgs = propMap.get("Other_Args").toString();
            if (ObjectUtils.isEmpty(otherArgs)) {
                showMsg("未获取到" + installConfPath);
                return false;
            }
            // Only blank values are filled: "...registermode= " and "...registermode=null " both
            // become "...registermode=M " for mode M; an existing mode is left alone.
            otherArgs = otherArgs.replace("-Dweaver.framework.registrycenter.registermode= ", "-Dweaver.framework.registrycenter.registermode=" + mode + " ");
            otherArgs = otherArgs.replace("-Dweaver.framework.registrycenter.registermode=null ", "-Dweaver.framework.registrycenter.registermode=" + mode + " ");
            if(otherArgs.contains("-Dweaver.allinone.configcenter.address= ")){
                List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryAllByServerName("nginx");
                if(!CollectionUtils.isEmpty(mapList)){
                    Map<String, Object> objectMap = mapList.get(0);
                    String nginx_ip = (String) objectMap.get("ip");
                    String nginx_serverPort = (String) objectMap.get("server_port");
                    if(StringUtils.isNotBlank(nginx_ip) && StringUtils.isNotBlank(nginx_serverPort)) {
                        otherArgs = otherArgs.replace("-Dweaver.allinone.configcenter.address= ", "-Dweaver.allinone.configcenter.address=http://" + nginx_ip + ":" + nginx_serverPort);
                    }
                }
            }
            propMap.put("Other_Args", otherArgs);
            // The same side that was read is written, so a local read is never written remotely or
            // the other way round.
            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
            }
            return succ;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation","","updateRegisterMode异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * install.conf中未配置XMS/XMX时写入默认的jvm参数
     */
    public boolean addXmsXmX(String ip,String doInstallPath){
        // Defaults are applied with putIfAbsent, so XMS becomes 1024 and XMX 2048 only where those
        // keys are absent and existing values stay. Reading and writing follow the same
        // local-or-remote split as updateRegisterMode, and any exception gives false.
        try {
            boolean isMonitorMaster= MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip) ;
            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    showMsg("未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    propMap.put(entry.getKey()+"", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if(ObjectUtils.isEmpty(propAll)){
                    showMsg("未获取到"+installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry : propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }
            boolean succ = false;
            propMap.putIfAbsent("XMS","1024");
            propMap.putIfAbsent("XMX","2048");
            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
            }
            return succ;
        }catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation","","addXmsXmX异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * 保存安装计划到缓存文件
     */
    public void saveInstallPlan(String content,String migration_uuid) {
        // Runs only on XC platforms. The plan is written once per migration uuid: if
        // installPlanList.info exists it is kept, so a rerun keeps using the first saved plan. A
        // write failure is only shown.
        if(!PlatformConfigHelper.isXC()){
            return ;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR+ File.separator + migration_uuid +File.separator +"installPlanList.info";
        //存在文件则说明已经缓存
        if(!new File(installPlanList).exists()) {
            try {
                XcUtils.writeContent2File(installPlanList, content);
            } catch (IOException e) {
                showMsg("写出安装计划出错:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null outside XC platforms, when installPlanList.info is missing or when it cannot be
     * read; otherwise the saved plan minus the services already finished.
     */
    public List<MigrationDistributeEntity> getInstallPlan(String taskId,String migration_uuid) {
        if(!PlatformConfigHelper.isXC()){
            return null;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR+ File.separator + migration_uuid +File.separator +"installPlanList.info";
        //存在文件则说明已经缓存
        if(new File(installPlanList).exists()) {
            try {
                String split = "---";
                // A service counts as pending when this task has an E10_MICRO server_machine row
                // for its ip and port whose status is not 4, the value the install steps write on
                // success; "---" joins the two so "h1" with port "8080" becomes "h1---8080".
                List<String> notInstallList = ServerMachineManager.getInstance()
                        .getAll(taskId)
                        .stream()
                        .filter(s->StringUtils.equals(s.get("server_type")+"","E10_MICRO") && Integer.parseInt(s.get("status")+"") != 4)
                        .map(s->s.get("ip")+split+s.get("server_port"))
                        .collect(Collectors.toList())
                        ;
                List<MigrationDistributeEntity> migrationDistributeEntities = JSONUtil.toList(XcUtils.readContent2String(installPlanList), MigrationDistributeEntity.class);

                showMsg("从缓存文件中获取到的原始[所有]安装计划:" + migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));
                Iterator<MigrationDistributeEntity> iterator = migrationDistributeEntities.iterator();
                while(iterator.hasNext()){
                    MigrationDistributeEntity next = iterator.next();
                    String ip = next.getIp();
                    String port = next.getPort();
                    String serverName = next.getServerName();
                    // Finished or unknown entries are removed, but weaver-im-leveldb entries
                    // always stay. Example: rows "h1---8080" at status 4 and "h1---8081" at status
                    // 1 keep only the entity for port 8081.
                    if(!notInstallList.contains(ip+split+port) && !"weaver-im-leveldb".equals(serverName)){
                        iterator.remove();
                    }
                }
                // An empty result is returned as is; the caller then installs nothing but still
                // runs its final steps.
                if(CollectionUtils.isEmpty(migrationDistributeEntities)){
                    showMsg("无法从缓存文件中获取安装计划");
                }else {
                    showMsg("从缓存文件中获取安装计划:" + migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));
                }
                return migrationDistributeEntities;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            showMsg(installPlanList +"文件不存在，终止迁移！");
        }

        return null;
    }


    /**
     * 获取目标环境部署方式：‘合并’or‘标准’
     * - 先读取install.conf中的deploy，没有则进行下一步
     * - 查看安装任务中是否存在deploy为merge或micro的记录，存在：合并；否则：标准
     */
    private String getDeploy() {

        // The install.conf value is returned as written, without being checked against DeployEnum.
        String deploy = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "deploy");
        if (StringUtils.isEmpty(deploy)) {
            JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
            // Any non-deleted task with deploy merge or micro makes the whole target MERGE.
            List<Map<String, Object>> maps = jdbcTemplate.queryForList("select * from server_install_task where deleted = 0 and (deploy = 'merge' or deploy = 'micro')");
            if (!CollectionUtils.isEmpty(maps)) {
                return DeployEnum.MERGE.getType();
            }
            return DeployEnum.STANDALONE.getType();
        }
        return deploy;
    }

	/**
	 * 迁移e10版本
	 */
	public void migrationE10Server(String taskId) {
		// Same three guards as migrationE10ServerXc, reported through wsUtil and the migration log
		// and returning without a value. This path works from the cached
		// MigrationService.distributeEntities rather than the saved plan file, so every entity is
		// processed again on each call.
		if (null==taskId||taskId.length()<1) {
			wsUtil.sendWsMessage("已有迁移任务,请等待上次迁移完成", 1);
			SystemMigrationLogger.info("已有迁移任务,请等待上次迁移完成");
			return ;
		}
		String migration_uuid=ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
		if (null==migration_uuid||migration_uuid.length()<1){
			wsUtil.sendWsMessage("未读取到持久化的migration_uuid值,暂停迁移微服务", 1);
			SystemMigrationLogger.info("未读取到持久化的migration_uuid值");
			return;
		}
		boolean  robotStatus=EnvCheck.checkRobotStatus();
		if (!robotStatus){
			wsUtil.sendWsMessage("迁移检查代理节点联通性不通过,暂停迁移微服务", 1);
			SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
			return;
		}
		//主节点上的weaver-im排到最后迁移
		List<MigrationDistributeEntity> listEntity=new ArrayList<MigrationDistributeEntity>();
		// The master-node weaver-im entity is taken out and appended at the end so it is migrated
		// after every other service. Other weaver-im entities keep their place.
		MigrationDistributeEntity masterWeaverImEntity = null;
		for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
			String serverName=entity.getServerName();
			String masterNode=entity.getIsMasterNode();
			if (serverName.equals("weaver-im")&&masterNode.equals("1")){
				masterWeaverImEntity=entity;
			}else{
				listEntity.add(entity);
			}
		}
		if (null!=masterWeaverImEntity&&masterWeaverImEntity.getServerName().equals("weaver-im")){
			listEntity.add(masterWeaverImEntity);
		}

		try {
			// Shutdown ports are searched from 9300, and the start moves up by 15 for each
			// Tomcat-style service, so the first searches from 9300, the second from 9315 and the
			// third from 9330.
			int shutDownStart=9300;
			// Successful node migrations collect their UPDATE arguments here; they run as
			// parameterised statements after the loop.
			List<Object[]> serverMachineUpdateArgs=new ArrayList<Object[]>();
			for (MigrationDistributeEntity entity : listEntity) {
				String isMasterNode=entity.getIsMasterNode();
				SystemMigrationLogger.info("开始迁移服务:"+entity.getSourceFileName()+"//迁移目标："+entity.getIp()+"///迁移目标服务器是否是主节点:"+isMasterNode);
				boolean masterMigrationFlag=true;
				//主节点服务直接本机迁移,失败则失败，从节点服务需跨机处理迁移
				if ("1".equals(isMasterNode)){
					// Master-node services are unpacked and rewritten on this machine; a failure
					// skips the port and shutdown steps for that service too.
					masterMigrationFlag=migrationServerToMasterNode(entity,migration_uuid);
					if (!masterMigrationFlag){
						wsUtil.sendWsMessage("迁移该服务失败:"+entity.getServerName(), 0);
						SystemMigrationLogger.info("迁移该服务失败:"+entity.getServerName());
						continue;
					}
				}else{
					//ip为代理节点
					String ip=entity.getIp();
					//安装路径为代理节点安装路径
					String installPath=entity.getInstallPath();
					//若为weaver-im
					boolean robotImFlag=true;
					// For weaver-im on another node, the package is rewritten here first and sent
					// to the parent of its source install path; if that rewrite fails the service
					// is skipped.
					if (entity.getServerName().equals("weaver-im")){
						installPath= new File(entity.getLastInstallPath()).getParent();
						robotImFlag=handleRobotNodeWeaverImMsg(entity,migration_uuid,ip);
						SystemMigrationLogger.info("迁移IM提前处理im配置信息robotImFlag:"+robotImFlag);
						if (!robotImFlag){
							wsUtil.sendWsMessage("IM处理配置文件失败，停止迁移IM，请后续手动处理", 0);
							continue;
						}
					}
					//weaver-im-leveldb
					if (entity.getServerName().equals("weaver-im-leveldb")){
						// For weaver-im-leveldb the target becomes the part of lastInstallPath
						// before "weaver-im-leveldb-install", trailing separator included:
						// "/d/weaver-im-leveldb-install/x" gives "/d/".
						if (entity.getLastInstallPath().contains("weaver-im-leveldb-install")){
							installPath=entity.getLastInstallPath().substring(0,entity.getLastInstallPath().indexOf("weaver-im-leveldb-install"));
						}
					}
					String lastInstallPath=entity.getLastInstallPath();
					String sourceFileName=entity.getSourceFileName();
					String sourceFileAbsPath=ZipFolderService.MIGRATION_DIR+File.separator+migration_uuid+File.separator+sourceFileName;
					// A missing package is only logged and the service skipped, without a user
					// message.
					if (!new File(sourceFileAbsPath).exists()){
						SystemMigrationLogger.info("所需迁移的服务压缩包不存在，本服务迁移失败:"+sourceFileAbsPath);
						continue;
					}
					//微服务压缩包传输参数拼接
					List<String> uploadList = new ArrayList<String>();
					uploadList.add(sourceFileAbsPath);
					SystemMigrationLogger.info("开始向代理节点传输迁移包："+sourceFileAbsPath+"//installPath:"+installPath);

					// The package is uploaded into installPath on the node; parseRs accepts only a
					// JSON status of 1.
					String resp = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList);
					boolean result=parseRs(resp);
					SystemMigrationLogger.info("传输补丁包返回值:"+result);
					if (!result){
						SystemMigrationLogger.info("传输迁移包失败："+sourceFileAbsPath);
						continue;
					}
					//传输gcc.zip包工具包
					if (entity.getServerName().equals("weaver-im")) {
						// weaver-im also needs gcc.zip beside it on the node; a failed upload is
						// only logged, and a missing gcc.zip only warns.
						File gccLibPathFile=new File(ZipFolderService.MIGRATION_DIR+File.separator+"gcc.zip");
						if (gccLibPathFile.exists()&&gccLibPathFile.isFile()){
							SystemMigrationLogger.info("开始向代理节点传输gcc包:"+gccLibPathFile.getAbsolutePath());
							List<String> uploadList2 = new ArrayList<String>();
							uploadList2.add(ZipFolderService.MIGRATION_DIR +File.separator+"gcc.zip");
							String resp2 = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList2);
							boolean result2=parseRs(resp2);
							SystemMigrationLogger.info("传输gcc包返回值:"+result2);
						}else{
							wsUtil.sendWsMessage("gcc.zip包传输异常,请迁移完成后手动补上gcc包", 0);
							SystemMigrationLogger.info("gcc.zip包传输异常,请迁移完成后手动补上gcc包");
						}
					}

					wsUtil.sendWsMessage("传输迁移包完成，开始调用代理节点逻辑，解压和修改配置", 0);
					SystemMigrationLogger.info("传输迁移包完成，开始调用代理节点逻辑，解压和修改配置:");
					// lastInstallPath must contain a separator because its last segment becomes
					// the folder name passed to the node.
					if (null==lastInstallPath||lastInstallPath.length()<1||!lastInstallPath.contains(File.separator)){
						SystemMigrationLogger.info("获取不到之前的部署路径,基础数据整合异常,暂停该服务迁移lastInstallPath:"+lastInstallPath);
						continue;
					}
					// Example: "/a/b/svc/" becomes "/a/b/svc", and the split gives "svc". split
					// takes a regex, which works for "/" as File.separator.
					if (lastInstallPath.endsWith(File.separator)){
						lastInstallPath=lastInstallPath.substring(0,lastInstallPath.length()-1);
					}
					String[] arr=lastInstallPath.split(File.separator);
					String serverDirName=arr[arr.length-1];
					//针对weaver-im-leveldb-install需要特殊处理
					if (entity.getServerName().contains("weaver-im-leveldb")){
						// The leveldb archive always unpacks into this constant folder name,
						// whatever the source path ended with.
						serverDirName="weaver-im-leveldb-install";
					}
					//上一次老服务器IP
					String lastIp=entity.getLastIp();
					//原始命名空间
					String sourceNameSpace = EnvCheck.getManualEnvNameSpace();
					//新命名空间
					String newNameSpace = EnvCheck.getParamConfigNameSpace();
					//新jdk目录
					String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
					// Everything the node needs to unpack and rewrite the service: old and new IP,
					// port and install paths, both namespaces, the JDK folder from install.conf
					// and whether the deployment is standalone.
					Map<String, Object> map=new HashMap<String,Object>();
					map.put("sourceFileName",sourceFileName);
					map.put("jdkPath",jdkPath);
					map.put("sourceNameSpace",sourceNameSpace);
					map.put("newNameSpace",newNameSpace);
					map.put("ip",ip);
					map.put("lastPort",entity.getLastPort());
					map.put("nowPort",entity.getPort());
					map.put("lastIp",lastIp);
					map.put("installPath",installPath);
					map.put("standAlone", NacosService.isStandAlone());
					map.put("lastInstallPath",lastInstallPath );
					map.put("serverDirName", serverDirName);
					/***
					 * 拼接nginx和nacos
					 */
					//nginx
					Map<String, Map<String, String>> aroundMap = getAroundInstallMsg();
					// Source nginx values come from the migration table and current ones from the
					// live table. If either lacks an nginx row the lookup throws, the catch logs
					// it, and both URLs are sent as empty strings.
					Map<String, Map<String, String>> migrationArondMap = getAroundInstallMsgMigration();
					Map<String, String> nginxMap = aroundMap.get("nginx");
					Map<String, String> nginxMigrationMap = migrationArondMap.get("nginx");
					String lastNginxUrl="";
					String nowNginxUrl="";
					try{
						String lastNginxIp=nginxMigrationMap.get("ip");
						String lastNginxPort=nginxMigrationMap.get("port");
						String nowNginxIp=nginxMap.get("ip");
						String nowNginxPort=nginxMap.get("port");
						lastNginxUrl = lastNginxIp+":"+lastNginxPort;
						nowNginxUrl = nowNginxIp+":"+nowNginxPort;
					}catch (Exception e){
						e.printStackTrace();
						SystemMigrationLogger.info("获取lastNginxUrl和nowNginxUrl抛出异常:"+e.toString());
					}
					map.put("lastNginxUrl", lastNginxUrl);
					map.put("nowNginxUrl", nowNginxUrl);

					//nacos,获取不到则为空
					if (null!=getNacosMap()){
						// Without nacos data the two nacos keys are still sent, as empty strings,
						// so the node receives the same keys either way.
						String lastNacosUrl=getNacosMap().get("lastNacosUrl");
						String nowNacosUrl=getNacosMap().get("nowNacosUrl");
						map.put("lastNacosUrl", lastNacosUrl);
						map.put("nowNacosUrl", nowNacosUrl);
					} else{
						map.put("lastNacosUrl", "");
						map.put("nowNacosUrl", "");
					}
					try {
						// The first numeric argument is 6 * 60 * 60 * 1000 = 21600000, the value
						// the other node calls in this class pass as a literal.
						String respon = HttpClient.doPostSecurity("migrationE10MicroServer",
								"e-monitor-robot-e10", ip, map, 6 * 60 * 60 * 1000,
								15000);
						SystemMigrationLogger.info(entity.getServerName()+"调用代理节点迁移返回值:"+respon);
						JSONObject jsonObject = JSON.parseObject(respon);
						// For this action status "1" means success; only then is the service
						// queued for the server_machine update and reported to the user.
						if (null!=jsonObject&&null!=jsonObject.getString("status")
								&&"1".equals(jsonObject.getString("status"))) {
							wsUtil.sendWsMessage(entity.getServerName()+"迁移成功", 0);
							//拼装更新sql;
							String machineId=entity.getMachineId();
							//更新脚本-server_machine表
							SystemMigrationLogger.info("迁移"+serverDirName+"成功，修改server_machine值");
							// The recorded path is the target install path plus the source folder
							// name; any name containing weaver-im, weaver-im-leveldb included,
							// records lastInstallPath instead.
							String updatInstallPath=entity.getInstallPath()+File.separator+serverDirName;
							if (entity.getServerName().contains("weaver-im")){
								updatInstallPath=entity.getLastInstallPath();
							}
							serverMachineUpdateArgs.add(new Object[]{updatInstallPath, entity.getTaskId(), entity.getServerName(), machineId});
						}else {
							SystemMigrationLogger.info("迁移失败-->解压，赋权，修改中间件过程某一环失败:"+sourceFileName);
						}
					}catch (Exception e){
						//若代理节点处理异常，继续下一个服务处理
						e.printStackTrace();
						// A node exception skips the port steps below for that service, and the
						// loop moves on.
						continue;
					}
				}
				// Port handling applies only to Tomcat-style services; names containing weaver-im,
				// gateway or serverless skip it.
				if (!entity.getServerName().contains("weaver-im")&&!entity.getServerName().contains("gateway")&&!entity.getServerName().contains("serverless")){
					//修改tomcat端口
					String port=entity.getPort();
					if (null!=port&&port.length()>0){
						File lastDir=new File(entity.getLastInstallPath());
						String dirName=lastDir.getName();
						// server.xml is found under the target install path and the folder name of
						// the source install path. The HTTP port is set through TomcatUtil on the
						// service's machine; an empty planned port is only logged.
						boolean tomcatPortFlag=TomcatUtil.updateTomcatPort(entity.getMachineId(),entity.getInstallPath()+File.separator+dirName+File.separator+"conf"+File.separator+"server.xml",Integer.parseInt(port),dirName);
						SystemMigrationLogger.info(entity.getServerName()+"修改端口是否成功:"+tomcatPortFlag);
						if (!tomcatPortFlag){
							wsUtil.sendWsMessage(entity.getServerName()+"修改tomcat端口失败，请联系管理员处理", 0);
						}
					}else{
						SystemMigrationLogger.info("无法修改tomcat端口，获取到端口为空entity.getPort()："+entity.getPort());
					}
					//修改shutdown端口 9300开始每个服务累加15
					List<Integer> ports = InstallMicroService.getAvailablePorts(shutDownStart, 1, entity.getMachineId());
					// One free port from shutDownStart upward is requested on the service's
					// machine; if none comes back the shutdown port is left as it was.
					if (null!=ports&&ports.size()>0){
						Integer shutdownPort = ports.get(0);
						File lastDir=new File(entity.getLastInstallPath());
						String dirName=lastDir.getName();
						SystemMigrationLogger.info("server.xml路径:"+entity.getInstallPath()+File.separator+dirName+File.separator+"conf"+File.separator+"server.xml");
						String catalina_path=entity.getInstallPath()+File.separator+dirName+File.separator+"conf"+File.separator+"server.xml";
						// Here the local test uses equalsIgnoreCase. A local server.xml is edited
						// only if it exists; a remote one goes to the MIGRATION_SHUTDOWN_PORT
						// action with 1000 * 60 * 2 = 120000 and 5000 as numeric arguments.
						if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equalsIgnoreCase(entity.getMachineId())){
							if (new File(catalina_path).exists()) {
								SystemMigrationLogger.info("替换"+entity.getServerName()+"对应的shutdown端口:"+NacosBakProperties.replaceShutDown(shutdownPort,catalina_path));
							}
						}else{
							Map<String,Object> paramMap=new HashMap<String, Object>();
							paramMap.put("port",shutdownPort);
							paramMap.put("catalina_path",catalina_path);

							String response=  HttpClient.doPostSecurityByIp("MIGRATION_SHUTDOWN_PORT", "e-monitor-robot-e10",
									entity.getIp(), paramMap,
									1000 * 60 * 2, 5000);
                            JSONObject jsonObject = JSON.parseObject(response);
                            SystemMigrationLogger.info("对应的shutdown端口:"+jsonObject);

						}
					}
					// The start advances for every Tomcat-style service, even when no port was
					// found, so search starts stay spaced by list position.
					shutDownStart+=15;
				}else{
					SystemMigrationLogger.info("wevaer-im，gateway不修改中间件配置");
				}
			}
			//更新server_machine表的sql
			if (!serverMachineUpdateArgs.isEmpty()){
				// Node results are written with bound parameters; statements queued by
				// migrationServerToMasterNode follow from the shared set.
				String update_server_machineSql=" update server_machine set status =4 ,install_path=?,enable=1 "
						+ "where task_Id=? and "
						+ "server_name=?  and machine_id=?";
				for (Object[] args : serverMachineUpdateArgs) {
					SystemMigrationLogger.info("执行脚本:" + update_server_machineSql + " 参数:" + java.util.Arrays.toString(args));
					jdbcTemplate.update(update_server_machineSql, args);
				}
			}
			// The shared set is run with execute and then replaced, the same reset
			// migrationE10ServerXc performs.
			if(null!=updateE10ServerMachineSet&&updateE10ServerMachineSet.size()>0){
				for (String sql : updateE10ServerMachineSet) {
					SystemMigrationLogger.info("执行脚本:" + sql);
					jdbcTemplate.execute(sql);
				}
				updateE10ServerMachineSet=new HashSet<String>();
			}
			// Registration runs before the build restore and the sync, after every server_machine
			// row has its final status.
			SyncServerIdService.registerInstalledServers(taskId);

			// Only a cluster deployment gets its RPC port updated, from the highest Tomcat port
			// MigrationService reports.
			if (!NacosService.isStandAlone()){
				//修改rpc端口
				NacosBakProperties.updateRpcPortMigration(MigrationService.getMaxTomcatPort());
			}
			try{
				//覆盖前端文件
				handlerE10Build(migration_uuid);
			}catch (Exception e){
				e.printStackTrace();
				SystemMigrationLogger.info("覆盖前端文件抛出异常:"+e.toString());
			}
			// Waits 2000 ms before reading all server infos and pushing each through
			// SyncServerIdService.
			Thread.sleep(2000);
			//同步server_info  注册节点到server_info
			List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
			if (null!=infoList&&infoList.size()>0){
				for (ServerInfo info : infoList) {
					SyncServerIdService.syncServerInfo(info);
				}
			}
			wsUtil.sendWsMessage("迁移微服务过程结束", 0);
		} catch (Exception e) {
			// Any exception ends the run with a type-1 message; services already moved stay moved
			// and statements not yet run remain in the shared set.
			e.printStackTrace();
			wsUtil.sendWsMessage("迁移微服务过程抛出异常，迁移失败:"+e.toString(), 1);
			SystemMigrationLogger.info("迁移微服务过程抛出异常，迁移失败:"+e.toString());
		}
		return;
	}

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
     * True only when resp parses as JSON with integer status 1. A null reply, non-JSON text, or a
     * missing status, whose null Integer fails on unboxing, all give false.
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

        // Prefers registered e10-front servers; with none it uses nginx servers and the package
        // build.zip instead. For e10-front the package is the file in the migration folder whose
        // name contains e10-front, the last one listFiles returns if there are several. Each
        // server is overwritten here with ZipUtils.unpack when its machine id is the constant
        // local one, or else the package is uploaded and the e10frontBuildHandler action unpacks
        // it.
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
        // build.zip is taken by name without an existence check, so the length test below only
        // stops the e10-front case.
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
            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                isMasterNode = true;
            }
            File sourceFile = new File(sourcceFileName);
            // e10-front servers receive the build in their nginx subfolder; nginx servers receive
            // it in their install folder itself.
            String destFilePath = installPath + File.separator + "nginx";
            if (nginxBuildFlag) {
                destFilePath = installPath;
            }
            if (isMasterNode) {
                // 主节点直接在本机解压覆盖
                File destFile = new File(destFilePath);
                // A missing local folder or a failed upload returns at once, so servers after it
                // in the list are not processed.
                if (null == destFile || !destFile.isDirectory()) {
                    SystemMigrationLogger.info("检查配置文件中映射关系，destFilePath：" + destFilePath);
                    wsUtil.sendWsMessage("查询到的前端路径不存在:" + destFilePath, 0);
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
                String resp = HttpClient.postUpdateSecurity(ip, false,
                        installPath, uploadList);
                boolean result = parseRsFs(resp);


                if (!result) {
                    SystemMigrationLogger.info("安装e10前端结束后，开始导入历史build数据失败，传输迁移包失败：" + sourcceFileName);
                    wsUtil.sendWsMessage("安装e10前端结束后，开始导入历史build数据失败，传输迁移包失败：" + sourcceFileName, 0);

                    return;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("ip", ip);

                // mergeNginxFront tells the node which of the two layouts applies: "1" for nginx
                // servers, "0" for e10-front.
                if (nginxBuildFlag) {
                    map.put("mergeNginxFront", "1");
                } else {
                    map.put("mergeNginxFront", "0");
                }
                // The upload placed the package in installPath on the node, so this is where the
                // action finds it.
                map.put("sourceFileName", installPath + File.separator + sourceFile.getName());
                map.put("installPath", installPath);
                String respon = HttpClient.doPostSecurity("e10frontBuildHandler", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                SystemMigrationLogger.info("前端历史包覆盖调用文件打包返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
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
        // Reads E10MicroServer.json from MIGRATION_DIR, an array of entries with sourceFileName,
        // installPath, port, ip and machinId, and stores each through the mapper. Returns true
        // when the array is non-empty and every entry was stored, false when the file is missing,
        // the array is empty or parsing throws.
        SystemMigrationLogger.info("初始化读取配置文件中迁移信息");
        String path = ZipFolderService.MIGRATION_DIR + File.separator + "E10MicroServer.json";
        File file = new File(path);
        if (!file.exists()) {
            SystemMigrationLogger.info("未读取到E10MicroServer.json配置信息，无法进行微服务迁移");
            return false;
        }
        // The constant machine id gives the master IP; each entry whose trimmed ip equals it is
        // stored with isMaster "1", all others with "0".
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

                    // Both sides are trimmed so stray spaces do not block a match; a missing ip
                    // field throws and ends the read with false, while entries already stored stay
                    // stored.
                    String ip = jsonObject.getString("ip").trim();
                    String isMaster = "0";
                    if (masterIp.equals(ip)) {
                        isMaster = "1";
                    }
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
     * Same rules as parseRsFs: only a JSON status of 1 counts as success.
     */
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
     * Builds a map from service type to its ip, port, username and password taken from
     * AroundServerManager.queryAll. Each value is turned to text with + "", so a null column
     * becomes the string "null". For two rows of the same type the later one replaces the earlier.
     * The rest of this class treats these as current-environment values.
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
     * Same layout as getAroundInstallMsg but read through queryAllMigration; callers use it for
     * the source-environment values, the ones to be replaced.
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
        // Collects the target IP of each weaver-im entity in the cached plan; weaver-im-leveldb
        // does not match because equals is exact. A null plan throws inside the try, and null is
        // returned instead of a list.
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

        // Builds a new proxy.yml from the weaver-im node IPs in the migration folder, renames the
        // current config/etc/proxy.yml to "bak_" plus a yyyyMMddHHmmss stamp plus "_proxy.yml",
        // then moves the new file into place. True only when a file exists at the final path
        // afterwards.
        List<String> imNodeIpList = getImNodeIp();
        String makeYamlPath = EnvCheck.emonitorRootPath + "migration" + File.separator + "proxy.yml";
        // Any leftover generated file is removed first so YMLUtil starts from nothing.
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
                new File(proxyPath).renameTo(new File(bakProxtPath));
             SystemMigrationLogger.info("把" + proxyPath + "文件重命名为:" + bakProxtPath + "///开始将修改后的文件拷贝过来");
             SystemMigrationLogger.info("执行拷贝:" + makeYamlPath + " -> " + proxyPath);
                // REPLACE_EXISTING lets the move go through even if the rename above left the old
                // file in place.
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

    /**
     * 替换yml文件中的配置项 来适配迁移后的周边服务
     */
    public  boolean weaverImAroundMsg(String weaverImPath){
        // Rewrites service addresses in a weaver-im config/etc folder. aroundMap supplies the
        // current values and migrationArondMap the source values. Each missing file is logged and
        // skipped; a missing nginx, mongodb or rabbitmq entry returns false, leaving later files
        // as they were. Returns false at the start when either table is empty.
        Map<String, Map<String, String>> aroundMap = MigrationE10Service.getAroundInstallMsg();
        Map<String, Map<String, String>> migrationArondMap = MigrationE10Service.getAroundInstallMsgMigration();
        if(null ==aroundMap || aroundMap.size()<1 || null ==migrationArondMap || migrationArondMap.size()<1){
            SystemMigrationLogger.info("获取不到迁移前后的周边服务信息:");
            return false;
        }

        String dbproxMysqlYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mysql.yml";
        String mongoYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mongodb.yml";
        String redisYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_redis.yml";
        String redisYmlPath_state = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_state_redis.yml";
        String mqUserYmlpath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "mq_user.yml";
        //nginx:修改im_comm.yml文件的hosts
        String imCommYml = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "im_comm.yml";

        //修改redisYmlPath_state
        File redisStateFile =  new File(redisYmlPath_state);
        // Both redis files get a whole new address list in place of the old one; the source redis
        // values are not used.
        if(redisStateFile==null||!redisStateFile.exists()||!redisStateFile.isFile()){
            SystemMigrationLogger.info("需要修改的文件不存在:" +redisYmlPath_state);
        }else{
            Map<String, String> redisMap =  aroundMap.get("redis");
            String ip = redisMap.get("ip");
            String url = "";
            String port = redisMap.get("port");
            // A comma in ip means several hosts sharing one port: ip "r1,r2" with port "6379"
            // gives "r1:6379,r2:6379", and a single host gives "r1:6379".
            if(ip.contains(",")){
                String [] ips = ip.split(",");
                for(String strIp:ips){
                    url = url + "," +strIp + ":" +port;
                }
                url = url.replaceFirst(",","");
            }else{
                url = ip + ":" +port;
            }
            String targetStr = "addrs: [" +url +"]";
            SystemMigrationLogger.info("目标redis信息:" +targetStr);
            String fileStr = ZookeeperService.readFileToString(redisYmlPath_state);
            // The match runs from "addrs" to the first "]" on the same line, so "addrs:
            // [old:1,old2:1]" is replaced whole by "addrs: [r1:6379,r2:6379]". A list split over
            // several lines is not matched.
            Pattern pattern = Pattern.compile("(addrs).*?(\\])");
            Matcher m = pattern.matcher(fileStr);
            while (m.find()){
                String sourceStr = m.group();
                if(null !=sourceStr){
                    SystemMigrationLogger.info("源redis需要被替换的信息:" +sourceStr);
                    boolean replaceFlag = replaceFileStr(redisYmlPath_state,sourceStr,targetStr);
                    SystemMigrationLogger.info("文件修改结束:" +redisYmlPath_state+"//replaceFlag:"+replaceFlag);
                }
            }
        }
        //redis
        File redisYmlFile =  new File(redisYmlPath);
        if(redisYmlFile==null||!redisYmlFile.exists()||!redisYmlFile.isFile()){
            SystemMigrationLogger.info("需要修改的文件不存在:" +redisYmlPath);
        }else{
            Map<String, String> redisMap =  aroundMap.get("redis");
            String ip = redisMap.get("ip");
            String url = "";
            String port = redisMap.get("port");
            if(ip.contains(",")){
                String [] ips = ip.split(",");
                for(String strIp:ips){
                    url = url + "," +strIp + ":" +port;
                }
                url = url.replaceFirst(",","");
            }else{
                url = ip + ":" +port;
            }
            String targetStr = "addrs: [" +url +"]";
            SystemMigrationLogger.info("目标redis信息:" +targetStr);
            String fileStr = ZookeeperService.readFileToString(redisYmlPath);
            Pattern pattern = Pattern.compile("(addrs).*?(\\])");
            Matcher m = pattern.matcher(fileStr);
            while (m.find()){
                String sourceStr = m.group();
                if(null !=sourceStr){
                    SystemMigrationLogger.info("源redis需要被替换的信息:" +sourceStr);
                    replaceFileStr(redisYmlPath,sourceStr,targetStr);
                    SystemMigrationLogger.info("文件修改结束:" +redisYmlPath);
                }
            }
        }

        //修改nginx
        File imCommFile =  new File(imCommYml);
        if(imCommFile==null||!imCommFile.exists()||!imCommFile.isFile()){
            SystemMigrationLogger.info("该文件不存在,请检查文件打包过程或者源weaver-im文件信息" +imCommYml);
        }else{
            Map<String, String> nginxMap =  aroundMap.get("nginx");
            Map<String, String> nginxMigrationMap =  migrationArondMap.get("nginx");
            if (null ==nginxMap || nginxMap.size()<1 ||null ==nginxMigrationMap || nginxMigrationMap.size()<1) {
                SystemMigrationLogger.info("nginx信息读取不到，请检查数据库表数据");
                return false;
            }
            // The source port decides the search text: empty or containing "80" (80, 8080, 18080)
            // means only the IP is swapped; otherwise "lastIp:lastPort" is searched, so "old:9000"
            // becomes "new:9001" for a new port 9001.
            String lastIp = nginxMigrationMap.get("ip");
            String lastPort = nginxMigrationMap.get("port");
            String ip = nginxMap.get("ip");
            String port = nginxMap.get("port");
            //源port为空或者包含80时只替换ip
            if(null ==lastPort || lastPort.length()<=0 || lastPort.contains("80")){
                replaceFileStr(imCommYml,lastIp,ip);

            }else{//ip+port
                SystemMigrationLogger.info("replaceFileStr入参:" +lastIp+":"+lastPort +"///////" +ip+":"+port);

                // With no target port or port 80, a source "ip:port" is rewritten to the bare
                // target IP.
                if(null ==port || port.length()<=0 ||port.equals("80")){ //源ip串为ip+port 目标ip串为ip
                    replaceFileStr(imCommYml,lastIp+":"+lastPort,ip);
                }else{
                    replaceFileStr(imCommYml,lastIp+":"+lastPort,ip +":"+port);
                }
            }
            SystemMigrationLogger.info(imCommYml +"文件修改完成");
        }

        File mongoFile =  new File(mongoYmlPath);
        if (mongoFile != null && mongoFile.exists() && mongoFile.isFile()) {
            Map<String, String> mongoMap =  aroundMap.get("mongodb");
            Map<String, String> migrationMongoMap =  migrationArondMap.get("mongodb");
            if (null ==mongoMap || mongoMap.size()<1 ||null ==migrationMongoMap || migrationMongoMap.size()<1) {
                SystemMigrationLogger.info("mongo信息读取不到，请检查数据库表数据");
                return false;
            }
            // Only the mongodb IP is swapped; a port in the file stays as it was.
            String lastIp = migrationMongoMap.get("ip");
            String ip = mongoMap.get("ip");
            replaceFileStr(mongoYmlPath,lastIp,ip);
            SystemMigrationLogger.info(mongoYmlPath +"文件修改完成");
        }else{
            SystemMigrationLogger.info("该文件不存在,请检查文件打包过程或者源weaver-im文件信息" +mongoYmlPath);
        }

        File mqUserFile =  new File(mqUserYmlpath);
        if (mqUserFile != null && mqUserFile.exists() && mqUserFile.isFile()) {


            Map<String, String> rabbitMap =  aroundMap.get("rabbitmq");
            Map<String, String> migrationRabbitmqMapp =  migrationArondMap.get("rabbitmq");
            if (null ==rabbitMap || rabbitMap.size()<1 ||null ==migrationRabbitmqMapp || migrationRabbitmqMapp.size()<1) {
                SystemMigrationLogger.info("rabbitmq信息读不到，请检查数据库表数据");
                return false;
            }
            // Only the rabbitmq IP is swapped, in the same way.
            String ip = rabbitMap.get("ip");
            String lastIp = migrationRabbitmqMapp.get("ip");
            replaceFileStr(mqUserYmlpath, lastIp, ip);

            SystemMigrationLogger.info(mqUserYmlpath +"文件修改完成");
        }else{
            SystemMigrationLogger.info("该文件不存在,请检查文件打包过程或者源weaver-im文件信息" +mqUserYmlpath);
        }


        return true;
    }

    //weaver-im native动态链接库替换
    public  boolean gccLibHandler(String imInstallPath){
        //libc目录已存在时说明是新版本im，无需处理
        String libcPath = imInstallPath +File.separator + "bin" +File.separator +"libc";
        // An existing bin/libc folder marks the install as already handled, and true is returned.
        // Otherwise libc is created, gcc.zip is unpacked beside itself in MIGRATION_DIR,
        // gcc/lib/libstdc++.so.6.0.20 is copied to bin/libc/libstdc++.so.6, and bin/start-all.sh
        // gets an LD_LIBRARY_PATH export with bin/libc first. False when gcc.zip, the unpacked gcc
        // folder, the library or start-all.sh is missing, or when no start message matches.
        File libcFile = new File(libcPath);
        if(null != libcFile && libcFile.exists() &&libcFile.isDirectory()){
            SystemMigrationLogger.info("新版本im迁移时已不再需要处理gcc问题");
            return true;
        }
        //创建libc目录
        libcFile.mkdirs();
        //解压缩迁移目录内对应的gcc包 ，再把高版本的libstdc++.so.6.0.20移动到目标路径下重命名为libstdc++.so.6
        String gccLibPath = ZipFolderService.MIGRATION_DIR +File.separator +"gcc.zip";
        SystemMigrationLogger.info("开始处理weaver-im所需的gcc的包:" +gccLibPath);
        File gccFile = new File(gccLibPath);
        if(gccFile!=null && gccFile.exists() &&gccFile.isFile()){
            //解压缩
            ZipUtils.unpack(new File(gccLibPath), new File(gccFile.getParent()));
            SystemMigrationLogger.info("解压gcc.zip结束，开始给gcc文件夹赋权");
            //判断解压后的文件是否生效
            File gccDir = new File(gccFile.getParent() +File.separator +"gcc");
            if(!gccDir.exists() ||!gccDir.isDirectory()){
                return false;
            }
            File libstdcFile = new File(gccDir.getAbsoluteFile() +File.separator +"lib" +File.separator +"libstdc++.so.6.0.20");
            if(null == libstdcFile || !libstdcFile.exists() || !libstdcFile.isFile()){
                return false;
            }
            //拷贝文件
            boolean cpoyFlag = FileUtil.copyFileUsingFileChannels(libstdcFile.getAbsolutePath(),libcPath +File.separator +"libstdc++.so.6");
            if(cpoyFlag){
                SystemMigrationLogger.info("拷贝libstdc++.so.6完成，开始修改start-all.sh脚本");
                //替换start-all.sh 在start-all.sh中添加export LD_LIBRARY_PATH=<imInstallPath>/bin/libc/:$LD_LIBRARY_PATH
                File  startAllSh = new File(imInstallPath +File.separator +"bin" +File.separator +"start-all.sh");
                if(null == startAllSh || !startAllSh.exists() || !startAllSh.isFile()){
                    SystemMigrationLogger.info("拷贝libstdc++.so.6失败libstdcFile:" +libstdcFile.getAbsolutePath());
                    return false;
                }
                String content = ZookeeperService.readFileToString(startAllSh.getAbsolutePath());
                // The pattern runs from the start message text to the next double quote on that
                // line; the replacement rewrites it with "..." and the quote, then adds a blank
                // line and the export line. Only the first match is used.
                Pattern pattern = Pattern.compile("(正在启动IM服务).*?(\\\")");
                String target= "正在启动IM服务...\"\n" +
                        "\n" +
                        "export LD_LIBRARY_PATH=" +imInstallPath +"/bin/libc/:$LD_LIBRARY_PATH" +"\n";
                Matcher m = pattern.matcher(content);
                while (m.find()){
                    String sourceStr = m.group();
                    if(null !=sourceStr){
                        // Every identical copy of the matched text in the script is rewritten, and
                        // that outcome is returned.
                        boolean flag = replaceFileStr(startAllSh.getAbsolutePath(),sourceStr,target +"\n");
                        SystemMigrationLogger.info("gccLibHandler--->flag:" +flag);
                        return flag;
                    }
                }
            }

        }
        return  false;
    }



    /**
     * 将迁移包中的IM配置文件传输到代理节点的importantConfig及weaver-im-install配置目录下
     */
    public  boolean tarnsportFileToRobotIM(String migrationUUid,String ip){

        // XC platforms use the remote-shell variant. Otherwise imConfig.txt and
        // fileConfig.properties from the migration folder are uploaded to two folders under the
        // node's monitor dir: app/importantConfig and package/weaver-im-install/config. Only a
        // failed second upload returns false; if either file is missing nothing is sent and true
        // is returned.
        if (PlatformConfigHelper.isXC()) {
            return tarnsportFileToRobotIMXc(migrationUUid, ip);
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String robotImConfigPath =  machineInfo.getMonitorDir()+ File.separator +"app"+ File.separator +"importantConfig";
        String robotImConfigPath2 =  machineInfo.getMonitorDir()+ File.separator +"package"+ File.separator +"weaver-im-install"+ File.separator +"config";
        String imConfigPath =  ZipFolderService.MIGRATION_DIR +File.separator +migrationUUid +File.separator +"imConfig.txt";
        String fileConfigPath =  ZipFolderService.MIGRATION_DIR +File.separator +migrationUUid +File.separator +"fileConfig.properties";
        if(new File(imConfigPath).exists() && new File(fileConfigPath).exists()) {
            List<String> uploadList = new ArrayList<>();
            uploadList.add(imConfigPath);
            uploadList.add(fileConfigPath);
            SystemMigrationLogger.info("开始向代理节点传输迁移包：" + imConfigPath);
            String resp = HttpClient.postUpdateSecurity(ip, false, robotImConfigPath, uploadList);
            boolean result = (this).parseRs(resp);
            if (!result) {
                SystemMigrationLogger.info("传输迁移包失败：" + imConfigPath);
            }

            resp = HttpClient.postUpdateSecurity(ip, false, robotImConfigPath2, uploadList);
            SystemMigrationLogger.info("传输imConfig.txt--->resp：" +resp);
            result = (this).parseRs(resp);
            if (!result) {
                SystemMigrationLogger.info("传输迁移包失败：" + imConfigPath);
                return false;
            }
        }
        return  true;
    }
    /**
     * 信创环境下通过远程shell将IM配置文件传输到代理节点的importantConfig及weaver-im-install配置目录下
     */
    public  boolean tarnsportFileToRobotIMXc(String migrationUUid,String ip){

        // Each of the two files is sent to both folders over remote shell, with each result shown,
        // and the method returns true whatever they are. The importantConfig path is mapped
        // through XcUtils.transToDomainsPath while the install path uses monitorDir as it is.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String robotImConfigPath =  XcUtils.transToDomainsPath(machineInfo.getMonitorDir())+ File.separator
                +"app"+ File.separator +"importantConfig";
        String robotImConfigPath2 =  machineInfo.getMonitorDir()+ File.separator
                +"package"+ File.separator +"weaver-im-install"+ File.separator +"config";
        String imConfigPath =  ZipFolderService.MIGRATION_DIR +File.separator +migrationUUid
                +File.separator +"imConfig.txt";
        String fileConfigPath =  ZipFolderService.MIGRATION_DIR +File.separator +migrationUUid
                +File.separator +"fileConfig.properties";
        if(new File(imConfigPath).exists() && new File(fileConfigPath).exists()) {
            List<String> uploadList = new ArrayList<>();
            uploadList.add(imConfigPath);
            uploadList.add(fileConfigPath);
            for (String conf : uploadList) {
                XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, conf, robotImConfigPath);
                this.showMsg(String
                        .format("向%s位置%s传输%s结果%s", ip, robotImConfigPath, conf, result.isSuccess()));
                XcShellResult result1 = XcShellUtils.sendFileRemoteWithResult(ip, conf, robotImConfigPath2);
                this.showMsg(String
                        .format("向%s位置%s传输%s结果%s", ip, robotImConfigPath2, conf, result1.isSuccess()));
            }
        }
        return  true;
    }

    // Rewrites the IM configuration and LevelDB settings for a migration and pushes the results to nodes.
    public void updateImConfigTxt(String migrationUuid, String sourceStr, String targetStr) {
        // Replaces sourceStr with targetStr in this migration's imConfig.txt. When both look like
        // ip:port, the IP part and the port part are then also swapped across the file; for
        // "h1:3306" to "h2:3307" every remaining "h1" becomes "h2" and every remaining "3306"
        // becomes "3307". The file is then pushed to every weaver-im host. Nothing happens when no
        // weaver-im is registered or the file is missing.
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt";
        File file = new File(imConfigPath);
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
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
                    // replaceFileStr returns true whenever the file was read and written, so the
                    // push also happens when nothing matched.
                    if (flagReplace) {
                        for (ServerInfo serverInfo : infoList) {
                            boolean flag = false;
                            // weaver-im on the constant local machine gets plain file copies;
                            // others get uploads or remote-shell sends.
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
     * Copies imConfig.txt into package/weaver-im-install/config and app/importantConfig under
     * EnvCheck.emonitorRootPath, creating both folders, then does the same for
     * fileConfig.properties if it exists. True only when fileConfig.properties exists; the copy
     * results are only logged.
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
     * Rewrites this migration's imConfig.txt for the new environment: nginx host, redis ip:port,
     * RABBITMQHOST= and WEAVER_IM_ROCKERMQ_ADDR= from rabbitmq, WEAVER_IM_MONGODB_IP=,
     * WEAVER_IM_NACOS_IP= when a nacos entry exists, and finally the leveldb IP. Each service
     * after nginx has its own try, so a missing table entry only skips that one. Returns true only
     * when the leveldb swap ran.
     */
    public boolean modifyImConfig(String migrationUUid, MigrationDistributeEntity entity) {
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
        File file = new File(imConfigPath);
        if (file.exists() && file.isFile()) {
            // The nginx step has no try of its own, so a missing nginx entry in either table
            // throws to the caller.
            Map<String, Map<String, String>> map = getAroundInstallMsg();
            Map<String, String> nginxMap = map.get("nginx");
            String nowNginxIp = nginxMap.get("ip");
            String nowPort = nginxMap.get("port");
            Map<String, Map<String, String>> lastMap = getAroundInstallMsgMigration();
            Map<String, String> lastNginxMap = lastMap.get("nginx");
            String lastNginxIp = lastNginxMap.get("ip");
            String lastPort = lastNginxMap.get("port");
            SystemMigrationLogger.info("imConfig中前端地址修复:lastNginx:" + lastNginxIp + "//now:" + nowNginxIp);
            // The old port is kept in the match only when it is non-empty and does not contain "80"
            // anywhere, so "8080" is handled like no port. If the old port is kept but the new one
            // is empty or 80, "ip:port" is replaced by the bare new host.
            if (null != lastPort && lastPort.length() > 0 && !lastPort.contains("80")) {
                if (null != nowPort && nowPort.length() > 0 && !nowPort.equals("80")) {
                    replaceFileStr(imConfigPath, lastNginxIp + ":" + lastPort, nowNginxIp + ":" + nowPort);
                } else {
                    replaceFileStr(imConfigPath, lastNginxIp + ":" + lastPort, nowNginxIp);
                }
            } else {
                replaceFileStr(imConfigPath, lastNginxIp, nowNginxIp);
            }
            try {
                Map<String, String> redisMap = map.get("redis");
                // Redis is matched as the full "ip:port" text from each table; a comma list in ip
                // is matched exactly as stored.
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
                // The rabbitmq host is matched with its key prefix, so the same IP elsewhere in
                // the file is left alone.
                Map<String, String> mongoMap = map.get("rabbitmq");
                String nowMongoIp = "RABBITMQHOST=" + mongoMap.get("ip");
                Map<String, String> lastMongoMap = lastMap.get("rabbitmq");
                String lastMongoIp = "RABBITMQHOST=" + lastMongoMap.get("ip");
                boolean flag = replaceFileStr(imConfigPath, lastMongoIp, nowMongoIp);
                SystemMigrationLogger.info("imConfig中mongo地址修复:nowMongoIp:" + nowMongoIp + "//lastMongoIp:" + lastMongoIp + "///flag:" + flag);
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
            // The new leveldb IP is the first planned weaver-im-leveldb target, or this IM's
            // target when there is none; the old one comes from migration_server_message. Both
            // must be non-empty for the swap to run.
            String nowLevelDbIp = getLeveldbMsg(migrationUUid, entity);
            SystemMigrationLogger.info("获取到当前需要变更的leveldb地址为:" + nowLevelDbIp);
            String lastLeveDbIp = getLastLevelDbIp();
            if (null != nowLevelDbIp && nowLevelDbIp.length() > 0 && null != lastLeveDbIp && lastLeveDbIp.length() > 0) {
                replaceFileStr(imConfigPath, lastLeveDbIp, nowLevelDbIp);
                return true;
            }
        }
        return false;
    }

    /**
     * Points the four cfg-slave.yml files of each weaver-im-leveldb install (etc/ppchat1, ppchat2,
     * group1, group2) at that server's own IP. Local servers are edited here; others go to the
     * handlerLeveldbCfg action, where status "0" carries a message for the user. With no leveldb
     * server only a log line is written.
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
                    if (!flag) {
                        SystemMigrationLogger.info(filePath + "修改IP失败,请联系李明确认是否有影响");
                        wsUtil.sendWsMessage(filePath + "修改IP失败,请联系李明确认是否有影响", 0);
                    }
                }
            }
        } else {
            SystemMigrationLogger.info("该文件不存在，不进行修改王强要求的IP信息:" + filePath);
            wsUtil.sendWsMessage("该文件不存在，不进行修改王强要求的IP信息:" + filePath, 0);
        }
    }

    /**
     * 处理迁移后的imconfig.txt配置文件中的redis配置项
     */
    public void imconfigRedisConfig(String migrationUUid) {
        // Runs handlerLeveldbCfg first, whose failure does not stop the rest. Then rewrites the
        // redis and WEAVER_IM_CLUSTER_IPS lines of this migration's imConfig.txt and pushes the
        // file to every weaver-im host. Returns early when either around-service table is empty or
        // no weaver-im is registered.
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
        // The redis list is built as "host:port" entries joined by commas: ip "r1,r2" and port
        // "6379" give "r1:6379,r2:6379".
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
                // Every registered weaver-im IP is added with a leading comma, stripped below,
                // giving "h1,h2" for two servers.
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
        // Nothing is written when imConfig.txt is missing or no weaver-im IP was found.
        if (!file.exists() || !file.isFile() || weaverIMIps.length() <= 0) {
            SystemMigrationLogger.info("找不到imconfig.txt文件，不需要进行处理");
            return;
        }
        SystemMigrationLogger.info("开始生成新的imConfig.txt_bak文件");
        try {
            File modifyBefore = new File(imConfigPath);
            String line;
            // The rewritten content goes to imConfig.txt_bak and is swapped in afterwards, so the
            // original stays until the copy is complete.
            File modifAfter = new File(imConfigPath + "_bak");
            BufferedReader reader = null;
            BufferedWriter writer = null;
            reader = new BufferedReader(new FileReader(modifyBefore));
            writer = new BufferedWriter(new FileWriter(modifAfter));
            while ((line = reader.readLine()) != null) {
                // Any line containing one of the four keys is replaced whole, so
                // "WEAVER_STATE_REDIS_ADDR=old" becomes "WEAVER_STATE_REDIS_ADDR=r1:6379,r2:6379";
                // other lines are copied unchanged, each ending with the platform line separator.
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
        // The copy replaces the original only when it holds more than one byte; the original is
        // deleted before the rename.
        if (fileBak.exists() && fileBak.isFile() && fileBak.length() > 1) {
            new File(imConfigPath).delete();
            fileBak.renameTo(new File(imConfigPath));
        }
        SystemMigrationLogger.info("imConfig.txt处理完成--》imconfigRedisConfig，将处理后的文件发发到对应im所在服务器");
        //将处理后的文件分发,代理节点也需要分发
        try {
            // Every weaver-im host, local or remote, receives the rewritten file.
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
        // Runs imconfigRedisConfig first, ignoring its exceptions. Then, only when more than one
        // weaver-im is registered, every weaver-im's leveldb files are pointed at one IP: the
        // first weaver-im-leveldb server, or the first weaver-im when there is none.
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
            // A single weaver-im keeps its own leveldb settings and nothing more is done.
            if (null != imInfoList && imInfoList.size() == 1) {
                //只有一台im,那么不需要处理
                SystemMigrationLogger.info("不存在多节点IM情况，不需要处理多节点levedb配置问题");
                return;
            }
            for (ServerInfo info : imInfoList
                    ) {
                String weaverImPath = info.getInstallPath();
                // The local weaver-im is edited with levelDbModify; remote ones are handled by the
                // migrationEndHandlerLevelDb action with the same IP and install path.
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    //主节点
                    SystemMigrationLogger.info("处理levlebdb:" + levelDbModify(weaverImPath, ip));
                } else {//处理代理节点的levedb信息
                    Map<String, Object> map = new HashMap<>();
                    map.put("ip", ip);
                    map.put("installPath", weaverImPath);
                    String respon = HttpClient.doPostSecurity("migrationEndHandlerLevelDb", "e-monitor-robot-e10", info.getMachineInfo().getIp()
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

    /**
     * Rewrites every IPv4 address in six leveldb files under config/etc to ip. A missing file is
     * only logged; true is returned unless an exception escapes.
     */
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
        // False only for a missing file; otherwise true even when nothing matched or an exception
        // was logged.
        if (!file.exists() || !file.isFile()) {
            SystemMigrationLogger.info("需要改文件不存在:" + file.getAbsolutePath());
            return false;
        }
        try {
            String fileStr = ZookeeperService.readFileToString(file.getAbsolutePath());
            Pattern pattern = Pattern.compile("((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))"); // IP的正则表达式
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
        // Returns the target IP of the first weaver-im-leveldb entity in the cached plan, or the
        // IP of the given IM entity when the plan has none.
        String ip = "";
        for (MigrationDistributeEntity entity : MigrationService.distributeEntities
                ) {
            String serverName = entity.getServerName();
            // contains is used, so any name holding weaver-im-leveldb counts.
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
        // Prepares a weaver-im package for another host on this machine: unpacks it into the
        // entity's source install path, rewrites its service addresses, proxy.yml (standalone
        // only), leveldb files and imConfig.txt, pushes the config files to ip, then re-zips the
        // folder over the original package and deletes the unpacked folder. Returns true only when
        // the push succeeded and the new package exists.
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
        // The unpack target is lastInstallPath on this machine, created if missing; the rewritten
        // files sit under <lastInstallPath>/<serverName>.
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
            // Results of the rewrite steps are only logged; the re-zip below depends on the config
            // push alone.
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
                // The original package is deleted before zipping, so a failed zip leaves no
                // package and the unpacked folder stays.
                sourceFile.delete();
                new ZipFolderService().zipForMigration(weaverImDir, sourceFileAbsPath, weaverImDir);
                File rebuildFile = new File(sourceFileAbsPath);
                if (rebuildFile.exists()) {
                    //这里需要删除其文件
                    String command = "rm -rf " + installPath;
                    // The folder removed with rm -rf is the entity's lastInstallPath on this
                    // machine.
                    SystemMigrationLogger.info("删除临时解压的iM文件夹:" + command);
                    UtilShell.getInstance();
                    UtilShell.doLinuxShellByJava(command, 0L, null, null);
                    return true;
                } else {
                    SystemMigrationLogger.info("重新打包weaver-im失败，保留解压的文件夹:" + installPath);
                    return false;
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

    // Moves a server package to the master node: unpacks it, rewrites ports, addresses and
    // install paths in the start, stop and registration scripts, and records the migrated server.
    public boolean migrationServerToMasterNode(MigrationDistributeEntity entity, String migration_uuid){
        // installPath is the folder the package unpacks into: weaver-im uses the parent of its
        // source install path, weaver-im-leveldb the part of lastInstallPath before
        // "weaver-im-leveldb-install", and other services the planned install path.
        String installPath = entity.getInstallPath();
        boolean imflag = false;
        if(entity.getServerName().equals("weaver-im")){
            imflag = true;
            installPath = new File(entity.getLastInstallPath()).getParent();
        }

        if(entity.getServerName().equals("weaver-im-leveldb")){
            if(entity.getLastInstallPath().contains("weaver-im-leveldb-install")){
                installPath= entity.getLastInstallPath().substring(0, entity.getLastInstallPath().indexOf("weaver-im-leveldb-install"));
            }
        }

        // The package must already sit in this migration's folder under its source file name.
        String sourceFileName = entity.getSourceFileName();
        String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
        File file = new File(sourceFileAbsPath);
        if(!file.exists()){
            this.wsUtil.sendWsMessage("严重问题，找不到打包文件:"+sourceFileAbsPath, 0);
            SystemMigrationLogger.info("严重问题，找不到打包文件:"+sourceFileAbsPath);
            return false;
        }
        String lastInstallPath = entity.getLastInstallPath();
        // The source path must be non-empty and contain a separator, since its last segment names
        // the unpacked folder.
        if(null != lastInstallPath && lastInstallPath.length() >= 1 && lastInstallPath.contains(File.separator) ){
            if(lastInstallPath.endsWith(File.separator)){
                lastInstallPath.substring(0,lastInstallPath.length() - 1);
            }
            String[] arr = lastInstallPath.split(File.separator);
            // Example: "/a/b/svc" gives "svc".
            String serverDirName = arr[arr.length-1];

            //针对weaver-im-leveldb文件夹下中间文件夹就叫"weaver-im-leveldb-install"这唯一写死
            if(entity.getServerName().contains("weaver-im-leveldb")){
                serverDirName = "weaver-im-leveldb-install";
            }
            // The archive is unpacked into installPath, and the service folder is expected under
            // it with that name.
            String unzipServerPath = installPath + File.separator + serverDirName;
            SystemMigrationLogger.info("unzipServerPath:"+unzipServerPath);
            if(new File(unzipServerPath).exists() && new File(unzipServerPath).isDirectory() ){
                SystemMigrationLogger.info("该路径已存在，进行强制覆盖迁移:"+unzipServerPath);
            }
            if(!new File(unzipServerPath).exists()){
                new File(unzipServerPath).mkdirs();
            }
            try {
                SystemMigrationLogger.info("开始解压迁移包:"+sourceFileAbsPath+"//到指定文件夹下:"+unzipServerPath);
                File unzipFile = new File(installPath);
                ZipUtils.unpack(new File(sourceFileAbsPath),unzipFile);

                //修改gateway的start脚本以及端口相关信息
                if(entity.getServerName().contains("weaver-gateway")){

                    SystemMigrationLogger.info("开始处理weaver-gateway启动脚本");
                    // With no nacos data both URLs are null; replaceFileStr then fails on them
                    // inside its own catch and returns false, leaving the scripts as they were.
                    Map<String, String> nacosMap = getNacosMap();
                    String lastNacosUrl = null == nacosMap ? null : nacosMap.get("lastNacosUrl");
                    String nowNacosUrl = null == nacosMap ? null : nacosMap.get("nowNacosUrl");
                    String lastport = entity.getLastPort();
                    String nowPort = entity.getPort();
                    String startSh = installPath+File.separator+"weaver-gateway"+File.separator+"start.sh";
                    String stopSh = installPath+File.separator+"weaver-gateway"+File.separator+"stop.sh";
                    if(new File(startSh).exists() && new File(stopSh).exists()){
                        // The port is replaced as plain text, so every occurrence of the old port
                        // digits in start.sh and stop.sh changes, also inside longer numbers.
                        replaceFileStr(startSh, lastport, nowPort);
                        replaceFileStr(stopSh,lastport,nowPort);
                        SystemMigrationLogger.info("开始修改gateway的start.sh和stop.sh脚本中端口:"+lastport+"---->"+nowPort);
                        replaceFileStr(startSh,lastNacosUrl,nowNacosUrl);
                        replaceFileStr(stopSh,lastNacosUrl,nowNacosUrl);
                        SystemMigrationLogger.info("修改gateway的start.sh和stop.sh脚本nacos地址:"+lastNacosUrl+"---->"+nowNacosUrl);
                        // lastPath is the parent of the source install path, and every copy of it
                        // becomes the new install folder.
                        String lastPath = new File(lastInstallPath).getParent();
                        String nowPath = installPath;
                        replaceFileStr(startSh,lastPath,nowPath);
                        replaceFileStr(stopSh,lastPath,nowPath);
                        SystemMigrationLogger.info("修改gateway的start.sh和stop.sh脚本中安装路径:"+lastPath+"---->"+nowPath);
                    }else{
                        SystemMigrationLogger.info("找不到gateway的start.sh和stop.sh脚本:"+startSh+"//"+stopSh);
                    }

                    String register_sh = "";
                    String servicePath = "";
                    // When the planned path already ends in the service folder, regist.sh and the
                    // unit file sit directly in installPath; the unit file name carries the old
                    // port, as in "weaver-gateway_9000.service".
                    if(entity.getInstallPath().contains("weaver-gateway")){
                        //安装路径已包含服务目录，注册文件和service文件直接位于installPath下
                        register_sh = installPath + File.separator + "regist.sh";
                        servicePath = installPath + File.separator + "weaver-gateway_" + entity.getLastPort() + ".service";
                    }else{
                        register_sh = installPath + File.separator +"weaver-gateway" +File.separator+ "regist.sh";
                        servicePath = installPath + File.separator + "weaver-gateway" +File.separator+"weaver-gateway_" + entity.getLastPort() + ".service";
                    }

                    String lastPath = new File(entity.getLastInstallPath()).getParent();
                    String nowPath = entity.getInstallPath();
                    if(null != lastPath && null != nowPath ){
                        boolean flag_register = replaceFileStr(register_sh,lastPath,nowPath);
                        boolean flag_service= replaceFileStr(servicePath,lastPath,nowPath);
                        SystemMigrationLogger.info("flag_register："+flag_register+"//flag_service:"+flag_service);

                    }
                    // With both nacos URLs known, every copy of the old host IP in regist.sh is
                    // swapped as well, after the nacos URL.
                    if(null != lastNacosUrl && lastNacosUrl.length() > 0 && null != nowNacosUrl && nowNacosUrl.length() > 0){
                        boolean nacosFlag = replaceFileStr(register_sh,lastNacosUrl,nowNacosUrl);
                        replaceFileStr(register_sh,entity.getLastIp(),entity.getIp());
                        if(!nacosFlag){
                            this.wsUtil.sendWsMessage("waver-gateway修改sh文件失败,请联系管理员", 0);
                        }
                        SystemMigrationLogger.info("waver-gateway修改nacos配置是否成功:"+nacosFlag);
                    }else{
                        SystemMigrationLogger.info("修改weaver-gateway/register.sh文件中nacos信息异常,entity中找不到对应的地址信息lastNacosUrl:"+lastNacosUrl+"//nowNacosUrl:"+nowNacosUrl);
                    }
                    //修改注册脚本中dubbo注册的ip
                    String lastDubboIp = "dubbo.protocol.host="+entity.getLastIp();
                    // dubbo.protocol.host and the escheduler executor IP are swapped with their
                    // key prefix; if the IP swap above already changed them, these find nothing
                    // and still report true.
                    String nowDubboIp = "dubbo.protocol.host="+entity.getIp();

                    boolean dubboFlag = replaceFileStr(register_sh,lastDubboIp ,nowDubboIp );
                    if(!dubboFlag){
                        this.wsUtil.sendWsMessage("waver-gateway修改dubboFlag配置失败，请联系管理员", 0);
                    }
                    SystemMigrationLogger.info("waver-gateway修改dubbo配置是否成功:"+dubboFlag);
                    //修改注册脚本中escheduler执行器的ip
                    String lastEschedulePrefix = "weaver.escheduler.executor.ip="+entity.getLastIp();
                    String nowEschedulePrefix = "weaver.escheduler.executor.ip="+entity.getIp();

                    boolean esFlag = replaceFileStr(register_sh,lastEschedulePrefix ,nowEschedulePrefix );
                    SystemMigrationLogger.info("waver-gateway修改esFlag配置是否成功:"+esFlag);

                    // The port is replaced only when both values are non-empty.
                    if(lastport.length() > 0 && nowPort.length() > 0) {
                        boolean portFlag = replaceFileStr(register_sh, lastport, nowPort);
                        if(!portFlag){
                            this.wsUtil.sendWsMessage("waver-gateway修改端口配置失败，请联系管理员", 0);
                        }
                        SystemMigrationLogger.info("waver-gateway修改portFlag配置是否成功:"+portFlag);
                    }else{
                        SystemMigrationLogger.info("修改weaver-gateway/register.sh文件中port信息异常,lastport:"+lastport+"//nowPort:"+nowPort);
                    }
                    //将service文件按新端口复制到/lib/systemd/system下，并重新加载systemd
                    File lastServiceFile = new File(servicePath);
                    // A missing unit file only warns; the copy below is still tried and its result
                    // decides whether systemd is reloaded.
                    if(!lastServiceFile.exists()){
                        this.wsUtil.sendWsMessage("找不到该文件，无法修复gateway相关内容，请联系管理员，文件名："+servicePath, 0);
                        SystemMigrationLogger.info("找不到该文件，无法修复gateway相关内容:"+servicePath);
                    }
                    setDirPermissions755(installPath);
                    // The unit file is copied under /lib/systemd/system with the new port in its
                    // name, and systemctl daemon-reload runs only when the copy succeeded.
                    String newServicePath = "/lib/systemd/system" + File.separator + "weaver-gateway_" + entity.getPort() + ".service";
                    boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
                    if(newFlag){
                        String systemctlShell = "systemctl  daemon-reload";
                        UtilShell.getInstance();
                        UtilShell.doLinuxShellByJava(systemctlShell, 0L, null, null);
                    }
                    this.wsUtil.sendWsMessage("weaver-gateway启动脚本处理完成", 0);
                }

                //修改open-gateway服务的start脚本以及端口相关信息
                if(entity.getServerName().contains("weaver-open-gateway")){
                    // Same steps as the gateway block, for weaver-open-gateway.
                    String lastNacosUrl = (String) getNacosMap().get("lastNacosUrl");
                    String nowNacosUrl = (String) getNacosMap().get("nowNacosUrl");

                    String startSh = installPath+ File.separator+"weaver-open-gateway"+File.separator+"start.sh";
                    String stopSh = installPath+ File.separator+"weaver-open-gateway"+File.separator+"stop.sh";
                    if(new File(startSh).exists() && new File(stopSh).exists()){
                        String lastPort = entity.getLastPort();
                        String nowPort = entity.getPort();
                        replaceFileStr(startSh, lastPort, nowPort);
                        replaceFileStr(stopSh,lastPort,nowPort);
                        SystemMigrationLogger.info("开始修改open-gateway的start.sh和stop.sh脚本中端口:"+lastPort+"---->"+nowPort);
                        replaceFileStr(startSh,lastNacosUrl,nowNacosUrl);
                        replaceFileStr(stopSh,lastNacosUrl,nowNacosUrl);
                        SystemMigrationLogger.info("修改opengateway的start.sh和stop.sh脚本nacos地址:"+lastNacosUrl+"---->"+nowNacosUrl);

                        //将之前的路径修改为新的路径。
                        String lastPath = new File(lastInstallPath).getParent();
                        String nowPath = installPath;
                        replaceFileStr(startSh,lastPath,nowPath);
                        replaceFileStr(stopSh,lastPath,nowPath);
                        SystemMigrationLogger.info("修改open-gateway的start.sh和stop.sh脚本中安装路径:"+lastPath+"---->"+nowPath);

                    }else{
                        SystemMigrationLogger.info("找不到open-gateway的start.sh和stop.sh脚本:"+startSh+"//"+stopSh);
                    }

                    String register_sh = "";
                    String servicePath = "";
                    if(entity.getInstallPath().contains("weaver-open-gateway")){
                        //安装路径已包含服务目录，注册文件和service文件直接位于installPath下
                        register_sh = installPath + File.separator + "regist.sh";
                        // The unit file name is "weaver-open-gateway_" plus the old port plus
                        // ".service".
                        servicePath = installPath + File.separator +"weaver-open-gateway" + "_" + entity.getLastPort() + ".service";
                    }else{
                        register_sh = installPath + File.separator +"weaver-open-gateway" +File.separator+ "regist.sh";
                        servicePath = installPath + File.separator + "weaver-open-gateway" +File.separator+"weaver-open-gateway_" + entity.getLastPort() + ".service";
                    }

                    String lastPath = new File(entity.getLastInstallPath()).getParent();
                    String nowPath = entity.getInstallPath();
                    if(null != lastPath && null != nowPath ){
                        boolean flag_register = replaceFileStr(register_sh,lastPath,nowPath);
                        boolean flag_service= replaceFileStr(servicePath,lastPath,nowPath);
                        SystemMigrationLogger.info("flag_register："+flag_register+"//flag_service:"+flag_service);
                    }

                    String lastport = entity.getLastPort();
                    String nowPort = entity.getPort();
                    if(null != lastNacosUrl && lastNacosUrl.length() > 0 && null != nowNacosUrl && nowNacosUrl.length() > 0){
                        boolean nacosFlag = replaceFileStr(register_sh,lastNacosUrl,nowNacosUrl);
                        replaceFileStr(register_sh,entity.getLastIp(),entity.getIp());
                        if(!nacosFlag){
                            this.wsUtil.sendWsMessage("waver-open-gateway修改nacos配置失败，请联系管理员", 0);
                        }
                        SystemMigrationLogger.info("waver-open-gateway修改nacos配置是否成功:"+nacosFlag);
                    }else{
                        SystemMigrationLogger.info("修改weaver-open-gateway/register.sh文件中nacos信息异常,entity中找不到对应的地址信息lastNacosUrl:"+lastNacosUrl+"//nowNacosUrl:"+nowNacosUrl);
                    }
                    //修改注册脚本中dubbo注册的ip
                    String lastDubboIp = "dubbo.protocol.host="+entity.getLastIp();
                    String nowDubboIp = "dubbo.protocol.host="+entity.getIp();

                    boolean dubboFlag = replaceFileStr(register_sh,lastDubboIp ,nowDubboIp );
                    if(!dubboFlag){
                        this.wsUtil.sendWsMessage("waver-open-gateway修改dubboFlag配失败，请联系管理员", 0);
                    }
                    SystemMigrationLogger.info("waver-open-gateway修改dubbo配置是否成功:"+dubboFlag);
                    //修改注册脚本中escheduler执行器的ip
                    String lastEschedulePrefix = "weaver.escheduler.executor.ip="+entity.getLastIp();
                    String nowEschedulePrefix = "weaver.escheduler.executor.ip="+entity.getIp();

                    boolean esFlag = replaceFileStr(register_sh,lastEschedulePrefix ,nowEschedulePrefix );
                    SystemMigrationLogger.info("waver-open-gateway修改esFlag配置是否成功:"+esFlag);

                    if(lastport.length() > 0 && nowPort.length() > 0) {
                        boolean portFlag = replaceFileStr(register_sh, lastport, nowPort);
                        if(!portFlag){
                            this.wsUtil.sendWsMessage("waver-open-gateway修改端口配置失败，请联系管理员", 0);
                        }
                        SystemMigrationLogger.info("waver-open-gateway修改portFlag配置是否成功:"+portFlag);
                    }else{
                        SystemMigrationLogger.info("修改weaver-open-gateway/register.sh文件中port信息异常,lastport:"+lastport+"//nowPort:"+nowPort);
                    }

                    //将service文件按新端口复制到/lib/systemd/system下，并重新加载systemd
                    File lastServiceFile = new File(servicePath);
                    if(!lastServiceFile.exists()){
                        this.wsUtil.sendWsMessage("找不到该文件，无法修复gateway相关内容:"+servicePath, 0);
                        SystemMigrationLogger.info("找不到该文件，无法修复gateway相关内容:"+servicePath);
                    }
                    setDirPermissions755(installPath);
                    String newServicePath = "/lib/systemd/system" + File.separator + "weaver-open-gateway_" + entity.getPort() + ".service";
                    boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
                    if(newFlag){
                        String systemctlShell = "systemctl  daemon-reload";
                        UtilShell.getInstance();
                        UtilShell.doLinuxShellByJava(systemctlShell, 0L, null, null);
                    }

                }

                //创建logs文件夹
                if(!new File(installPath+File.separator+serverDirName+File.separator+"logs").exists()){
                    new File(installPath+File.separator+serverDirName+File.separator+"logs").mkdirs();
                }
                // Stays true for weaver-im and weaver-im-leveldb; only the catalina.sh branch can
                // make it false.
                boolean modfiyFlag = true;
                if(imflag){//迁移到主节点的是IM，将其配置修改为主节点的格式和地址
                    // For weaver-im the config files are rewritten in place, the config is copied
                    // to the local install folders, the newer libstdc++ is supplied and the whole
                    // folder set to 755; only a gcc failure reaches the user.
                    String weaverImDir = installPath + File.separator + entity.getServerName();
                    SystemMigrationLogger.info("weaverImDir："+weaverImDir);
                    boolean flag = weaverImAroundMsg(weaverImDir);
                    SystemMigrationLogger.info("修改im信息:"+flag);

                    //单机部署时处理proxy.yml
                    if(NacosService.isStandAlone()){
                        flag = productProxyYmlAndReplaceSource(weaverImDir);
                    }
                    SystemMigrationLogger.info("主节点weaver-im，修改proxy.yml是否成功"+flag);
                    flag = levelDbModify(weaverImDir,entity.getIp());
                    SystemMigrationLogger.info("修改levledb信息:"+flag);
                    flag = modifyImConfig(migration_uuid,entity);
                    SystemMigrationLogger.info("修改放入imconfig.txt信息:"+flag);
                    flag = tarnsportFileToMasterIM(migration_uuid);
                    SystemMigrationLogger.info("主节点放入修改后的imconfig.txt信息:"+flag);
                    flag = gccLibHandler(weaverImDir);
                    if(!flag){
                        this.wsUtil.sendWsMessage("im所需gcc包处理失败，请手动核查检查weaver-im/bin/libc/下是否有libstdc++.so.6", 0);
                    }
                    SystemMigrationLogger.info("开始处理gcc的包返回结果:"+flag);
                    //给im文件夹中的全部文件添加执行权限。
                    boolean responese = setDirPermissions755(weaverImDir);
                    SystemMigrationLogger.info("给IM文件夹赋权:"+weaverImDir+"//赋权返回结果:"+responese);
                }else if(entity.getServerName().contains("weaver-im-leveldb")){
                    SystemMigrationLogger.info("主节点修改"+installPath+"启动脚本");
                    //只需给目录赋执行权限
                    setDirPermissions755(installPath);
                }else if(!entity.getServerName().contains("weaver-im")){
                    //第一个参数是catalina.sh文件的上一级目录
                    modfiyFlag = modifyServerCatalinaSh(unzipServerPath,entity.getLastIp(),entity.getIp(),entity.getLastInstallPath());
                    // Gateway folders also come here, since their names do not contain weaver-im,
                    // and modifyServerCatalinaSh returns true for them at once because the path
                    // contains the gateway name.
                    if(!modfiyFlag){
                        this.wsUtil.sendWsMessage("修改"+entity.getServerName()+"catalina.sh脚本失败，请联系管理员", 0);
                    }
                }

                if(!modfiyFlag){
                    SystemMigrationLogger.info("赋权，修改catalina.sh脚本失败");
                }else{
                    SystemMigrationLogger.info("迁移"+serverDirName+"成功，修改server_machine值");
                    String machineId = entity.getMachineId();
                    // On success the final path is queued as an UPDATE in the shared set, which
                    // migrationE10Server runs after its loop. weaver-im and weaver-im-leveldb
                    // record their source install path.
                    String updateInstallPath = entity.getInstallPath() +File.separator + serverDirName;
                    if(entity.getServerName().equals("weaver-im")){
                        updateInstallPath = entity.getLastInstallPath();
                    }
                    if(entity.getServerName().equals("weaver-im-leveldb")){
                        updateInstallPath = entity.getLastInstallPath();
                    }
                    String update_server_machineSql = " update server_machine set status =4 ,install_path='"+updateInstallPath+"',enable=1 where task_Id='"+entity.getTaskId()+"' and server_name='"+entity.getServerName()+"' and machine_id='"+machineId+"'";
                    updateE10ServerMachineSet.add(update_server_machineSql);
                    this.wsUtil.sendWsMessage("修改"+entity.getServerName()+"迁移配置完成", 0);
                }

                return modfiyFlag ;

            } catch (Exception e) {
                // Any exception after the package check returns false, with the stack trace only
                // printed.
                e.printStackTrace();
                return  false;
            }

        }else{
            this.wsUtil.sendWsMessage("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:"+lastInstallPath, 0);
            SystemMigrationLogger.info("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:"+lastInstallPath);
        }
        return false;
    }

    //递归设置目录及其下全部文件的权限为755
    private static boolean setDirPermissions755(String dirPath){
        // Sets rwxr-xr-x on dirPath and everything beneath it, skipping symbolic links. The walk
        // stops at the first failure, leaving later paths unchanged; a file system without POSIX
        // permissions throws UnsupportedOperationException, caught here as a RuntimeException,
        // giving false.
        Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
        try (Stream<Path> paths = Files.walk(Paths.get(dirPath))) {
            Iterator<Path> it = paths.iterator();
            while (it.hasNext()) {
                Path p = it.next();
                if (!Files.isSymbolicLink(p)) {
                    Files.setPosixFilePermissions(p, perms);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            SystemMigrationLogger.info("赋权失败:"+dirPath+"//"+e.getMessage());
            return false;
        }
    }

    // Handles server migration steps: updating startup scripts, JDK paths, namespaces,
    // and Dubbo, Nacos and Nginx addresses in config files.
    /**
     * 修改weaver-im 总启动文件
     * **/
    public boolean handleWeaverImStartSh(String installPath,String sourceStartPath){
        // Replaces sourceStartPath with installPath in bin/include.sh and bin/include_stop.sh,
        // then in start.sh of each direct subfolder whose lower-cased name contains weaver-im.
        // False when installPath lists no entries or a start.sh edit throws; errors in the two
        // include files are only printed.
        File[] fileImDir = new File(installPath).listFiles();
        String include_start_sh = installPath+File.separator+"bin"+File.separator+"include.sh";
        String include_stop_sh = installPath+File.separator+"bin"+File.separator+"include_stop.sh";
        try{
            boolean flag = replaceFileStr(include_start_sh,sourceStartPath,installPath);
            SystemMigrationLogger.info("修改"+include_start_sh+"//"+flag);
            flag = replaceFileStr(include_stop_sh,sourceStartPath,installPath);
            SystemMigrationLogger.info("修改"+include_stop_sh+"//"+flag);
        }catch (Exception e){
            e.printStackTrace();
        }

        if (null != fileImDir && fileImDir.length>0){
            for(File file:fileImDir){
                try{
                    String startPath = file.getAbsoluteFile()+File.separator+"start.sh";
                    if (file.isDirectory() && file.getName().toLowerCase().contains("weaver-im") && new File(startPath).isFile()){
                        boolean flag = replaceFileStr(startPath,sourceStartPath,installPath);
                        SystemMigrationLogger.info("修改"+file.getName()+"启动脚本："+flag);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("wevaer-im服务获取statr.sh脚本信息异常:"+e.toString()+"//path:"+file.getAbsolutePath());
                    return false;
                }
            }
        }else{
            SystemMigrationLogger.info("严重异常：检测不到IM子服务文件夹:"+installPath);
            return false;
        }

        return true;
    }

    /**
     * 处理catalina.sh中jdk的导出的jdk
     * **/
    public boolean exportJavaHomePath(String jdkPath,String catalinaPath){
        // Collects every line that is an export of JAVA_HOME and rewrites each to "export
        // JAVA_HOME=<jdkPath>", so "export JAVA_HOME=/old/jdk" becomes "export
        // JAVA_HOME=/new/jdk". False when no such line exists or the file cannot be read.
        try{
            List<String> exportJDKList = new ArrayList<String>();
            try (BufferedReader reader = new BufferedReader(new FileReader(catalinaPath))) {
                String line;
                Pattern regex = Pattern.compile("export\\s+JAVA_HOME.*");
                while((line = reader.readLine())!=null){
                    Matcher matcher = regex.matcher(line);
                    // matches needs the whole line to fit, so an indented or commented export is
                    // not collected.
                    if(matcher.matches()){
                        exportJDKList.add(line);
                    }
                }
            }
            if(null == exportJDKList || exportJDKList.size() <=0)
                return false;

            for(String str:exportJDKList){
                String target = "export JAVA_HOME="+jdkPath;
                replaceFileStr(catalinaPath,str,target);
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("处理catalina.sh中的export jdk问题");
            return false;
        }
    }

    /**
     * 修改catalina中的服务内容，将源服务器ip替换为现服务器ip
     * return 返回值
     *      true :处理成功。
     *      false ： 处理失败
     * **/
    public boolean modifyServerCatalinaSh(String installPath,String sourceIp , String targetIp,String sourceInstallPath ){
        // Chooses by installPath: the literal values "weaver-im" and "weaver-im-leveldb" only set
        // permissions (plus start scripts for IM), any path containing weaver-gateway or
        // weaver-open-gateway returns true since migrationServerToMasterNode already rewrote those
        // scripts, and every other path is treated as a Tomcat folder.
        if(installPath.equals("weaver-im")){
            SystemMigrationLogger.info("主节点修改"+installPath+"启动脚本");
            String command = "chmod -R 755 "+installPath;
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(command,0L,null,null);
            return handleWeaverImStartSh(installPath,sourceInstallPath);
        }else if(installPath.equals("weaver-im-leveldb")){
            SystemMigrationLogger.info("主节点修改"+installPath+"启动脚本");
            String command = "chmod -R 755 "+installPath;
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(command,0L,null,null);
            return true;
        }
        else if (installPath.contains("weaver-gateway")){
            SystemMigrationLogger.info("修改gateWay信息在上一步已完成");
            return  true;
        }else if(installPath.contains("weaver-open-gateway")){
            SystemMigrationLogger.info("修改open-gateWay信息在上一步已完成");
            return  true;
        }else {
            // For a Tomcat folder the JDK export and namespace are rewritten first, then
            // catalina.sh must exist, the folder is set to 755, the source install path is
            // replaced by the target one, and the dubbo, escheduler and nacos or nginx addresses
            // are swapped. The result is that of the last step.
            SystemMigrationLogger.info("修改常规服务启动");
            if(null == new File(installPath) || !new File(installPath).isDirectory()){
                SystemMigrationLogger.info("当前路径不是一个文件夹installPath:"+installPath);
                return false;
            }
            String catalina_sh_path = installPath + File.separator + "bin" + File.separator + "catalina.sh";
            //处理jdk路径问题。
            String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
            boolean falg = exportJavaHomePath(jdkPath,catalina_sh_path);
            SystemMigrationLogger.info("JDK路径处理结果:"+falg+"///jdkPath:"+jdkPath);
            //处理nameSpace问题
            String newNameSpace = EnvCheck.getParamConfigNameSpace();
            SystemMigrationLogger.info("newNameSpace:"+newNameSpace);
            // The namespace is replaced only when both the new and the source value are longer
            // than one character.
            if(null!=newNameSpace && newNameSpace.length()>1){
                String sourceNameSpace = EnvCheck.getManualEnvNameSpace();
                SystemMigrationLogger.info("sourceNameSpace:"+sourceNameSpace);
                if(null !=sourceNameSpace && sourceNameSpace.length()>1){
                    boolean namespacelFlag = replaceFileStr(catalina_sh_path,sourceNameSpace,newNameSpace);
                    SystemMigrationLogger.info("替换nameSpace信息:"+namespacelFlag);
                }
            }
            if(null == new File(catalina_sh_path) || !new File(catalina_sh_path).isFile() ){
                SystemMigrationLogger.info("找不到catalina.sh文件"+catalina_sh_path);
                return false;
            }
            //修改文件权限
            String command = "chmod -R 755 "+installPath;
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(command,0L,null,null);
            SystemMigrationLogger.info("开始替换："+catalina_sh_path+"//中的源ip为目标ip");
            // Example: source "/old/svc" and target "/new/svc" turn every "/old/svc" in
            // catalina.sh into "/new/svc"; a trailing separator is dropped from both first.
            String sourceStrtPath = new File(sourceInstallPath).getAbsolutePath();
            if (sourceStrtPath.endsWith(File.separator)){
                sourceStrtPath = sourceStrtPath.substring(0,sourceStrtPath.length()-1);
            }
            String targetPath = installPath;
            if(targetPath.endsWith(File.separator)){
                targetPath = targetPath.substring(0,targetPath.length()-1);
            }
            replaceFileStr(catalina_sh_path,sourceStrtPath,targetPath);
            return replaceFileDubboAndNacosStr(catalina_sh_path,sourceIp,targetIp);
        }
    }

    /**
     * 修改dubbo和nacos的配置信息
     * **/
    public static boolean replaceFileDubboAndNacosStr(String filePath,String sourceStr,String targetStr){

        // Makes three passes over the file, each reading it whole and writing it back:
        // dubbo.protocol.host=<source> becomes the target, then
        // weaver.escheduler.executor.ip=<source>, then the nginx address in standalone mode or the
        // nacos URL otherwise. Matching is by prefix, so source "a.b.c.1" with target "a.b.c.9"
        // also turns "host=a.b.c.15" into "host=a.b.c.95". Returns false if a pass throws or the
        // nacos pair is incomplete.
        String sourceStrDubbo = "dubbo.protocol.host="+sourceStr;
        String targetStrDubbo = "dubbo.protocol.host="+targetStr;
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder() ;
            while((rn=fis.read(data))>0){
                String str = String.valueOf(data,0,rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString().replace(sourceStrDubbo,targetStrDubbo);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        String sourceStrEs = "weaver.escheduler.executor.ip=" + sourceStr;
        String targetStrEs = "weaver.escheduler.executor.ip=" + targetStr;
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn = fis.read(data)) > 0) {
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString().replace(sourceStrEs, targetStrEs);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if(NacosService.isStandAlone()){
            SystemMigrationLogger.info("单体环境，中间件不需要替换nacos相关配置,替换nginx地址开始");
            Map<String, Map<String, String>> aroundMap = getAroundInstallMsg();
            Map<String, Map<String, String>> migrationArondMap = getAroundInstallMsgMigration();
            Map<String, String> nginxMap = aroundMap.get("nginx");
            Map<String, String> nginxMigrationMap = migrationArondMap.get("nginx");
            String lastIp = nginxMigrationMap.get("ip");
            String lastPort = nginxMigrationMap.get("port");
            String ip = nginxMap.get("ip");
            String port = nginxMap.get("port");
            // When the source port is set and has no "80" in it, "lastIp:lastPort" becomes
            // "ip:port", or the bare ip when the new port is exactly 80. Otherwise
            // "lastIp:lastPort" is still swapped with "ip:port", so "old:80" becomes "new:8080".
            if(null !=lastPort && lastPort.length() > 0 && !lastPort.contains("80")){
                String lastNginxUrl = lastIp +":"+lastPort;
                String nowNginxUrl = ip +":"+port;
                if(null !=port && port.length()>0 && port.equals("80")){
                    replaceFileStr(filePath,lastNginxUrl,ip);
                }else{
                    replaceFileStr(filePath,lastNginxUrl,nowNginxUrl);
                }
            }else{
                //默认 前旧IP地址后端口 --> 新内网地址后端口
                String lastNginxUrl = lastIp +":"+lastPort;
                String nowNginxUrl = ip +":"+port;
                replaceFileStr(filePath,lastNginxUrl,nowNginxUrl);
            }
            // Standalone mode stops here, so nacos URLs are never touched in that mode.
            return true;
        }

        SystemMigrationLogger.info("dubbo配置修改完成，开始修改nacos配置");
        Map<String, String> nacosMap = getNacosMap();
        // getNacosMap gives exactly two entries only when both nacos tables had a row; anything
        // else ends with false.
        if (null == nacosMap || nacosMap.size() != 2){
            SystemMigrationLogger.info("修改tomcat中间件的catalina.sh中nacos配置失败:");
            return false;
        }
        String lastNacosUrl = nacosMap.get("lastNacosUrl");
        String nowNacosUrl = nacosMap.get("nowNacosUrl");
        SystemMigrationLogger.info("开始修改配置，将"+lastNacosUrl+"///修改为:"+nowNacosUrl);
        try{
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder() ;
            while((rn=fis.read(data))>0){
                String str = String.valueOf(data,0,rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString().replace(lastNacosUrl,nowNacosUrl);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
            SystemMigrationLogger.info("修改"+filePath+"//中nacos配置成功");
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Source-environment nginx address, read from the migration table.
     */
    private static String querySourceNginxPortSql = "select ip,port from around_server_migration where deleted =0 and type ='nginx'";
    /**
     * 获取源环境nginx端口
     * **/
    public  static String getSourceNginxPort(){
        // Returns the port of the first source nginx row, or "" when there is no row or the port
        // is empty.
        List<Map<String,Object>> souceNgList = jdbcTemplate.queryForList(querySourceNginxPortSql);
        if(null !=souceNgList && souceNgList.size() >0){
            Map<String,Object> map = souceNgList.get(0);
            if(null !=map && map.size()>0){
                String port = map.get("port").toString();
                SystemMigrationLogger.info("获取到源Nginx端口为:"+port);
                if(null !=port && port.length() >0){
                    return port;
                }
            }
        }

        SystemMigrationLogger.info("获取源nginx端口失败，"+querySourceNginxPortSql+"，查询到的结果异常");
        return "";
    }


    /**
     * 暴力替换文档中出现的字符串
     * **/
    public static boolean replaceFileStr(String filePath,String sourceStr,String targetStr){
        // Reads the whole file in 1024-character chunks, replaces every literal occurrence of
        // sourceStr with targetStr and writes the result back over the file. True whenever reading
        // and writing worked, even if nothing matched; false on any exception, such as a missing
        // file or a null argument. Both sides use the platform default charset.
        try {
            String str ="";
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder() ;
            try (FileReader fis = new FileReader(filePath)) {
                while((rn=fis.read(data))>0){
                    String str1 = String.valueOf(data,0,rn);
                    sb.append(str1);
                }
            }
            str = sb.toString();
            str = str.replace(sourceStr,targetStr);
            // The writer truncates the file on opening, so the content lives only in memory until
            // the write completes.
            try (FileWriter out = new FileWriter(filePath)) {
                out.write(str.toCharArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取源环境下标准leveldb信息
    * **/
    public static String getLastLevelDbIp(){
        // Returns the source IP of the first weaver-im-leveldb row in migration_server_message,
        // falling back to the first weaver-im row when there is no leveldb row. A leveldb row with
        // an empty IP returns null without that fallback.
        String sql = "select lastIp  as ip from migration_server_message where serverName = 'weaver-im-leveldb'";
        try{
            List<Map<String,Object>> levelDbList = jdbcTemplate.queryForList(sql);
            if(null != levelDbList && levelDbList.size() >0){
                Map<String,Object> lastDBMap = levelDbList.get(0);
                String ip = lastDBMap.get("ip").toString();
                if(null !=ip && ip.length() > 0){
                    return ip;
                }
                return null;
            }
            sql = "select lastIp  as ip from migration_server_message where serverName = 'weaver-im'";
            levelDbList = jdbcTemplate.queryForList(sql);
            if (null != levelDbList && levelDbList.size() >0){
                Map<String,Object> lastDBMap = levelDbList.get(0);
                String ip = lastDBMap.get("ip").toString();
                if(null !=ip && ip.length() > 0){
                    return ip;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取源环境leveldb信息失败");
            return null;
        }

        return null;
    }

    /**
     * 获取nacos的源ip端口到 现ip端口格式：ip:端口
     * 返回map：lastNacosUrl
     *        nowNacosUrl
    * **/
    private static String query_bak_nginxSql = " select ip,port from around_server_migration where deleted=0 and type='nacos' ";
    /**
     * Current-environment nacos row; the query declared just above reads the source one from
     * around_server_migration.
     */
    private static String query_now_nginxSql = " select ip,port from around_server where deleted=0 and type='nacos' ";
    /**
     * Builds lastNacosUrl from the first source nacos row and nowNacosUrl from the first current
     * one, each as "ip:port", with a null column rendered as "null". Returns null when there is no
     * source row, or when the current table is empty, since get(0) then throws and is caught.
     */
    public static Map<String,String> getNacosMap(){
        try {
            List<Map<String,Object>> bakMapList = jdbcTemplate.queryForList(query_bak_nginxSql);
            if (null == bakMapList || bakMapList.size() <= 0){
                return null;
            }

            String bak_ip =  bakMapList.get(0).get("ip")+"";
            String bak_port = bakMapList.get(0).get("port")+"";

            Map<String,String> resultMap = new HashMap<String, String>();
            resultMap.put("lastNacosUrl",bak_ip + ":" + bak_port);

            List<Map<String,Object>> nowMapList = jdbcTemplate.queryForList(query_now_nginxSql);
            String now_ip =  nowMapList.get(0).get("ip") + "";
            String now_port = nowMapList.get(0).get("port") + "";
            resultMap.put("nowNacosUrl",now_ip + ":" + now_port);
            return resultMap;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取新老nacos地址失败");
        }
        return null;
    }
}
