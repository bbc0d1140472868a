package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

// Handles server migration steps: updating startup scripts, JDK paths, namespaces,
// and Dubbo, Nacos and Nginx addresses in config files.
public class MigrationE10Service {

    /**
     * Looked up once when the class loads and shared by every static query.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    public static Set<String> updateE10ServerMachineSet = new HashSet<>();

    /**
     * 修改weaver-im 总启动文件
     * **/
    public boolean handleWeaverImStartSh(String installPath,String sourceStartPath){
        // listFiles returns null when installPath is not a readable directory. That leads to the
        // false return below, after the include scripts were already edited.
        File[] fileImDir = new File(installPath).listFiles();
        String include_start_sh = installPath+File.separator+"bin"+File.separator+"include.sh";
        String include_stop_sh = installPath+File.separator+"bin"+File.separator+"include_stop.sh";
        try{
            // A failure on the include scripts is only printed; the per-service scripts are still
            // processed.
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
                    // Only subdirectories whose name contains "weaver-im" (case-insensitive) and
                    // that hold a start.sh are edited.
                    if (file.isDirectory() && file.getName().toLowerCase().contains("weaver-im") && new File(startPath).isFile()){
                        boolean flag = replaceFileStr(startPath,sourceStartPath,installPath);
                        SystemMigrationLogger.info("修改"+file.getName()+"启动脚本："+flag);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("wevaer-im服务获取statr.sh脚本信息异常:"+e.toString()+"//path:"+file.getAbsolutePath());
                    // The first failure stops the loop; directories handled before it keep their
                    // changes.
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
        try{
            List<String> exportJDKList = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new FileReader(catalinaPath));
            String line;
            // matches() must cover the whole line, so a line with leading whitespace or a leading
            // comment sign is not collected.
            Pattern regex = Pattern.compile("export\\s+JAVA_HOME.*");
            while((line = reader.readLine())!=null){
                Matcher matcher = regex.matcher(line);
                if(matcher.matches()){
                    exportJDKList.add(line);
                }
            }
            // Returns false when the file has no export JAVA_HOME line; the caller only logs this.
            if(null == exportJDKList || exportJDKList.size() <=0)
                return false;

            // Each collected line is replaced in full by the new export. replaceFileStr rereads
            // and rewrites the file once per line.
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
        // weaver-im must match exactly, while the gateway checks below accept any path containing
        // the name.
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
            // leveldb only gets its permissions changed; no script text is edited.
            return true;
        }
        else if (installPath.contains("weaver-gateway")){
            SystemMigrationLogger.info("修改gateWay信息在上一步已完成");
            return  true;
        }else if(installPath.contains("weaver-open-gateway")){
            SystemMigrationLogger.info("修改open-gateWay信息在上一步已完成");
            return  true;
        }else {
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
            // A length above 1 rules out null, empty and one-character namespaces before any
            // replacement.
            if(null!=newNameSpace && newNameSpace.length()>1){
                String sourceNameSpace = EnvCheck.getManualEnvNameSpace();
                SystemMigrationLogger.info("sourceNameSpace:"+sourceNameSpace);
                if(null !=sourceNameSpace && sourceNameSpace.length()>1){
                    boolean namespacelFlag = replaceFileStr(catalina_sh_path,sourceNameSpace,newNameSpace);
                    SystemMigrationLogger.info("替换nameSpace信息:"+namespacelFlag);
                }
            }
            // The JDK and namespace edits above run before this check. If the file is missing,
            // they fail inside their own catch blocks and are only logged.
            if(null == new File(catalina_sh_path) || !new File(catalina_sh_path).isFile() ){
                SystemMigrationLogger.info("找不到catalina.sh文件"+catalina_sh_path);
                return false;
            }
            //修改文件权限
            String command = "chmod -R 755 "+installPath;
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(command,0L,null,null);
            SystemMigrationLogger.info("开始替换："+catalina_sh_path+"//中的源ip为目标ip");
            // Both paths lose a trailing separator so the prefixes line up. Example: "/opt/old/"
            // becomes "/opt/old" and replaces "/opt/new".
            String sourceStrtPath = new File(sourceInstallPath).getAbsolutePath();
            if (sourceStrtPath.endsWith(File.separator)){
                sourceStrtPath = sourceStrtPath.substring(0,sourceStrtPath.length()-1);
            }
            String targetPath = installPath;
            if(targetPath.endsWith(File.separator)){
                targetPath = targetPath.substring(0,targetPath.length()-1);
            }
            // Paths are replaced before IPs. This result is ignored; the return value comes from
            // the Dubbo/Nacos step only.
            replaceFileStr(catalina_sh_path,sourceStrtPath,targetPath);
            return replaceFileDubboAndNacosStr(catalina_sh_path,sourceIp,targetIp);
        }
    }

    /**
     * 修改dubbo和nacos的配置信息
     * **/
    public static boolean replaceFileDubboAndNacosStr(String filePath,String sourceStr,String targetStr){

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
            // Literal replace of every occurrence (not a regex). Keeping the key in the search
            // text limits the change to this property's value, so other occurrences of the same IP
            // in the file are left alone.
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

        // In standalone mode the method returns here, so the Nacos step below never runs; only the
        // Nginx address is rewritten.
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
            if(null !=lastPort && lastPort.length() > 0 && !lastPort.contains("80")){
                String lastNginxUrl = lastIp +":"+lastPort;
                String nowNginxUrl = ip +":"+port;
                if(null !=port && port.length()>0 && port.contains("80")){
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
            return true;
        }

        SystemMigrationLogger.info("dubbo配置修改完成，开始修改nacos配置");
        Map<String, String> nacosMap = getNacosMap();
        // getNacosMap returns either null or a map holding both keys, so this only rejects the
        // null case.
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

    private static String querySourceNginxPortSql = "select ip,port from around_server_migration where deleted =0 and type ='nginx'";
    /**
     * 获取源环境nginx端口
     * **/
    public  static String getSourceNginxPort(){
        // Only the first non-deleted nginx row is used; no row gives "".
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
        try {
            FileReader fis = new FileReader(filePath);
            String str ="";
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder() ;
            while((rn=fis.read(data))>0){
                String str1 = String.valueOf(data,0,rn);
                sb.append(str1);
            }
            fis.close();
            str = sb.toString();
            str = str.replace(sourceStr,targetStr);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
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
            // The weaver-im row is used only when no leveldb row exists. A leveldb row with an
            // empty ip returns null above without reaching this fallback.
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
    private static String query_now_nginxSql = " select ip,port from around_server where deleted=0 and type='nacos' ";
    public static Map<String,String> getNacosMap(){
        try {
            List<Map<String,Object>> bakMapList = jdbcTemplate.queryForList(query_bak_nginxSql);
            if (null == bakMapList || bakMapList.size() <= 0){
                return null;
            }

            // Concatenating with "" turns a null column into the text "null" instead of throwing.
            String bak_ip =  bakMapList.get(0).get("ip")+"";
            String bak_port = bakMapList.get(0).get("port")+"";

            Map<String,String> resultMap = new HashMap<String, String>();
            resultMap.put("lastNacosUrl",bak_ip + ":" + bak_port);

            List<Map<String,Object>> nowMapList = jdbcTemplate.queryForList(query_now_nginxSql);
            // Nothing checks for an empty current-Nacos result. An empty list throws here, is
            // caught below, and the method returns null.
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
