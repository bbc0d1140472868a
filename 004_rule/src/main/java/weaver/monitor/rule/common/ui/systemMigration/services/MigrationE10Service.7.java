package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.ZipUtils;

/**
 * Adapts a migrated weaver-im installation to its new surroundings: rewrites service addresses in
 * its yml files, supplies a newer libstdc++, and pushes its config files to the proxy node.
 */
public class MigrationE10Service {


    /**
     * 替换yml文件中的配置项 来适配迁移后的周边服务
     */
    public  boolean weaverImAroundMsg(String weaverImPath){
        Map<String, Map<String, String>> aroundMap = MigrationE10Service.getAroundInstallMsg();
        Map<String, Map<String, String>> migrationArondMap = MigrationE10Service.getAroundInstallMsgMigration();
        // Both maps must be non-empty, or nothing is modified. A missing yml file is only logged
        // and does not make the method return false.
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
        if(redisStateFile==null||!redisStateFile.exists()||!redisStateFile.isFile()){
            SystemMigrationLogger.info("需要修改的文件不存在:" +redisYmlPath_state);
        }else{
            // Both redis files get the same address list, built from the target redis entry.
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
            String fileStr = ZookeeperService.readFileToString(redisYmlPath_state);
            // The non-greedy match runs from "addrs" to the first "]" on the same line, since "."
            // does not cross newlines. Every such list in the file is replaced with the target
            // address list.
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
                // This returns false after both redis files have already been rewritten on disk.
                // An early exit here or below does not undo those edits.
                return false;
            }
            String lastIp = nginxMigrationMap.get("ip");
            String lastPort = nginxMigrationMap.get("port");
            String ip = nginxMap.get("ip");
            String port = nginxMap.get("port");
            //源port为空或者包含80时只替换ip
            if(null ==lastPort || lastPort.length()<=0 || lastPort.contains("80")){
                replaceFileStr(imCommYml,lastIp,ip);

            }else{//ip+port
                SystemMigrationLogger.info("replaceFileStr入参:" +lastIp+":"+lastPort +"///////" +ip+":"+port);

                // The same "80" rule applies to the target port. A source "ip:port" is then
                // rewritten to the bare target IP.
                if(null ==port || port.length()<=0 ||port.contains("80")){ //源ip串为ip+port 目标ip串为ip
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
            String lastIp = migrationMongoMap.get("ip");
            String ip = mongoMap.get("ip");
            // Only the IP is swapped for mongodb and rabbitmq. Any port written in the file stays
            // as it is.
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
        File libcFile = new File(libcPath);
        // An existing bin/libc directory means the library swap is treated as already done.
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
                // The pattern runs from the start-up banner text to the next double quote on the
                // same line, and the replacement puts that text back followed by the export line.
                // The library directory is then on LD_LIBRARY_PATH before the IM processes start.
                Pattern pattern = Pattern.compile("(正在启动IM服务).*?(\\\")");
                String target= "正在启动IM服务...\"\n" +
                        "\n" +
                        "export LD_LIBRARY_PATH=" +imInstallPath +"/bin/libc/:$LD_LIBRARY_PATH" +"\n";
                Matcher m = pattern.matcher(content);
                while (m.find()){
                    String sourceStr = m.group();
                    if(null !=sourceStr){
                        boolean flag = replaceFileStr(startAllSh.getAbsolutePath(),sourceStr,target +"\n");
                        SystemMigrationLogger.info("gccLibHandler--->flag:" +flag);
                        // Only the first banner match is rewritten, because the loop returns here.
                        // If the script has no banner, the method falls through and returns false.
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

        // On XC platforms, files go through remote shell transfer instead of HTTP upload.
        if (PlatformConfigHelper.isXC()) {
            return tarnsportFileToRobotIMXc(migrationUUid, ip);
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String robotImConfigPath =  machineInfo.getMonitorDir()+ File.separator +"app"+ File.separator +"importantConfig";
        String robotImConfigPath2 =  machineInfo.getMonitorDir()+ File.separator +"package"+ File.separator +"weaver-im-install"+ File.separator +"config";
        String imConfigPath =  ZipFolderService.MIGRATION_DIR +File.separator +migrationUUid +File.separator +"imConfig.txt";
        String fileConfigPath =  ZipFolderService.MIGRATION_DIR +File.separator +migrationUUid +File.separator +"fileConfig.properties";
        // If either config file is missing, nothing is sent and the method still returns true.
        if(new File(imConfigPath).exists() && new File(fileConfigPath).exists()) {
            List<String> uploadList = new ArrayList<>();
            uploadList.add(imConfigPath);
            uploadList.add(fileConfigPath);
            SystemMigrationLogger.info("开始向代理节点传输迁移包：" + imConfigPath);
            String resp = HttpClient.postUpdateSecurity(ip, false, robotImConfigPath, uploadList);
            boolean result = (this).parseRs(resp);
            // A failed upload to importantConfig is only logged. Only a failed upload to the
            // weaver-im-install config directory makes the method return false.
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

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        // Only the importantConfig path goes through transToDomainsPath. The weaver-im-install
        // path uses the monitor directory as it is.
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
            // Each file is sent to both directories. Transfer results are only reported, so this
            // method always returns true.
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

}
