package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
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
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * E10 migration handling: fixes the remote and config-center settings in catalina.sh files
 * and checks whether the current environment still contains source IP information.
 */
public class MigrationE10Service {

    /**
     * Stays null after the no-argument constructor; every path that sends a ws message needs an
     * instance built with a MigrationWsUtil.
     */
    private MigrationWsUtil wsUtil = null;
    public MigrationE10Service(){}

    public MigrationE10Service(MigrationWsUtil wsUtilInput){
        wsUtil=wsUtilInput;
    }
    /**
     * Lists every recorded migration machine IP except the machine with the fixed id that the
     * methods below treat as the local one.
     */
    String queryLastMachineSql = "select ip from machine_info_migration where id !='4a2d64d6-458d-4b37-98fd-045fd4ad22a5'";
    /**
     * Runs both steps only on a standalone deployment, and otherwise returns true without touching
     * any file. A false result from the remote step only sends a message, and the configcenter
     * step still runs; only an exception in the remote step returns false early.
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
        try {
         SystemMigrationLogger.info("开始检查当前环境是否包含了源环境的IP信息"+migrationUuid);
            //获取源环境的ip信息
            List<String> ipList=new ArrayList<String>();
            // With no source IPs, both the Nacos and the catalina.sh checks are skipped.
            getSourceMachineIp(ipList);
            // For example, root + "migration" + separator + uuid. The Nacos check runs only when
            // this directory already exists.
            String migrationUuiddir=EnvCheck.emonitorRootPath+"migration"+File.separator+migrationUuid;
            //判断迁移目录是否存在
            File dir=new File(migrationUuiddir);
            if(dir.exists()&&dir.isDirectory()&&ipList.size()>0){
                checkNacosData(ipList,dir);
            }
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
        // Collects the secondary-development and BMS servers, which the E10 standalone services
        // are pointed at.
        String otherAddressUrl="";
        // 新增协同产品地址信息
        if(null != e10ServerList && e10ServerList.size()>0){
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
                        String respon= HttpClient.doPostSecurity("fixCatalinaShRemoteConfig", "e-monitor-robot-e10",info.getMachineInfo().getIp(),map,21600000,15000);
                        SystemMigrationLogger.info("代理节点"+info.getIpPortServerName()+"检测结果："+respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        // Only a status of "1" routes to the branch that logs the
                        // manual-configuration message and notifies through ws.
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
            otherAddressUrl=otherAddressUrl.replaceFirst(",","");
            SystemMigrationLogger.info("开始给E10单体服务配置catalina.sh中的remote参数:"+otherAddressUrl);
            for(ServerInfo info:e10ServerList){
                String catalinaFilePath=info.getInstallPath()+File.separator+"bin"+File.separator+"catalina.sh";
                /**
                 * 单机处理当前
                 */
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    // On this path a local failure returns false at once, so later E10 servers are
                    // not processed. In the secondary-development loop a failure is only logged.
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
            Pattern pattern=Pattern.compile("Dweaver.remote.discovery.server-addr=.*? ");
            Matcher m=pattern.matcher(fileStr);
            while (m.find()){
                String sourceStr=m.group();
                if(null==sourceStr){
                    continue;
                }
                // The trailing space is kept so the next startup argument stays separated.
                String targetStr="Dweaver.remote.discovery.server-addr="+url+" ";
                SystemMigrationLogger.info("替换后的remote信息为:"+targetStr);
                replaceFileStr(catalinaFilePath,sourceStr,targetStr);
                // Returns inside the loop, so only the first match found drives the replacement.
                return  true;
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("catalinaFilePath:"+catalinaFilePath);
            SystemMigrationLogger.info("替换catalina.sh中的配置异常："+e.toString());
        }
        return false;
    }

    /**
     * Points each E10 microservice's configcenter address at the first nginx entry. With no usable
     * nginx IP and port, nothing is changed.
     */
    public void replaceCatalinaShConfigAddress(){
        //查询E10访问的地址
        SystemMigrationLogger.info("处理所有业务服务的weaver.allinone.configcenter.address配置");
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
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            if (infoList.size()>0){
                for (ServerInfo info:infoList){
                    // Services whose name contains weaver-im, serverless or gateway are left out
                    // of the configcenter change.
                    if(info.getServerName().contains("weaver-im") || info.getServerName().contains("serverless") || info.getServerName().contains("gateway")){
                        SystemMigrationLogger.info("不需要处理catalina.sh检测:"+ info.getServerName());
                        continue;
                    }
                    String catalinaShPath = info.getInstallPath() + File.separator +"bin" + File.separator + "catalina.sh";
                    // Same split as the remote step: the fixed machine id is edited locally, and
                    // all other machines go through the agent.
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
                        continue;
                    }

                    /**
                     * 处理其余的业务服务
                     */
                        Map<String,Object> map = new HashMap<>();
                        map.put("catalinaFilePath",catalinaShPath);
                        map.put("url",url);
                        // Errors from one agent call are caught here, so the remaining services
                        // are still processed.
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

}
