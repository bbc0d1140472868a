/*
 * Runs MongoDB upgrade scripts for the weaver-im service during an install task.
 * initMongoScript(taskId) reads connection settings through getEnvProp from the task's
 * weaver-im.properties and checks that weaver-im is among the task's E10_MICRO servers. It then
 * points at the PACKAGE_PATH mongodbScript directory and calls MongodbInit.runMongodbScript,
 * making up to three attempts. getMongoDbScript is what copies the sqlupgrade folder into that
 * directory. A null return means success or skipped; failed(...) carries the error.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;

import com.weaver.mongodb.tools.MongodbInit;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.ObjectUtils;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.Util;

public class MongodbService extends InstallBaseService {
    /** mongodb脚本执行开始
     * @Description :mongodb脚本执行开始
     * @param taskId
     * @return weaver.monitor.controller.JsonResponse
     */
    public JsonResponse initMongoScript(String taskId){
        writeLog("weaver-im","","开始执行mongodb脚本");
        //mongodb脚本已安装，不用再次执行
        if (checkSkip("initMongoScript",taskId)){
            // A skipped step returns null, the same value as a successful run.
            return null;
        }
        //获取mongodb配置信息
        Map<String, Object> mongodbConfig = getMongodbConfig(taskId);
        // Null comes back when user, password or dbName is blank, or when reading the properties
        // throws.
        if (mongodbConfig == null){
            writeLog("weaver-im", "", "mongodb参数获取失败");
            return failed("mongodb参数获取失败");
        }
        //查询是否安装im
        List<Map<String,Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
        if(ObjectUtils.isEmpty(mapList)){
            String msg = "没有查到im的安装信息，taskId=" + taskId;
            writeLog("weaver-im", "", msg);
            return failed(msg);
        }
        //获取要执行的mongodb脚本
        mongodbConfig.put("path", InstallConstant.PACKAGE_PATH + "mongodbScript");
        //执行mongodb脚本
        JsonResponse jsonResponse = initMongoScript(mongodbConfig,0);
        //脚本执行成功
        if(jsonResponse==null){
            // The step is recorded only when the inner call returns null, which is its success
            // value.
            updateSuccessStep("initMongoScript", taskId);
        }
        return jsonResponse;
    }
    /** 执行mongodb结果，如存在错误，重新执行3次
     * @Description :
     * @param request
     * @param count
     * @return weaver.monitor.controller.JsonResponse
     */
    public JsonResponse initMongoScript(Map<String, Object> request, int count) {
        // The whole request map, including this path entry, is passed to MongodbInit as well.
        String path = (String)request.get("path");//脚本文件路径
        try {
            //执行脚本
            Map<String, Object> resultMap = MongodbInit.runMongodbScript(path, request);
            // An empty result fails at once without a retry.
            if(ObjectUtils.isEmpty(resultMap)){
                String msg ="mongodb脚本执行失败,返回值为空";
                writeLog("weaver-im", "", msg);
                return failed(msg);
            }
            //成功返回
            if(resultMap.get("status").equals("1")){
                // Success requires status to equal the string "1". If the status key is missing,
                // equals throws, and the catch below returns failed without a retry.
                String msg = "mongodb脚本执行成功,返回结果为"+resultMap.get("msg");
                writeLog("weaver-im","",msg);
                return null;
            }
            //失败，尝试重新执行
            String errormessage ="mongodb脚本执行失败,原因:"+Util.null2String(resultMap.get("msg"),"未返回错误原因");
            String sqlstr = Util.null2String(resultMap.get("mongoScript"),"未返回错误的脚本内容");//发生错误的脚本内容
            String scriptFilePath =  Util.null2String(resultMap.get("scriptFilePath"),"未返回错误的脚本路径");//发生错误的脚本路径
            writeLog("weaver-im","","mongoScript="+sqlstr+",scriptFilePath="+scriptFilePath);
            writeLog("weaver-im","",errormessage);
            // The first call passes 0. Failures raise the count to 1 and then 2, each followed by
            // a retry; the third failure raises it to 3 and returns failed, for at most three
            // attempts. Exceptions are not retried.
            count++;
            // 执行脚本失败执行3次
            if (count<3){
                writeLog("weaver-im","","开始进行重试");
                return initMongoScript(request,count);
            }
            return failed("mongodb脚本执行失败");
        } catch (Exception e) {
            writeErrorLog("执行mongo脚本异常，原因：", e);
            return failed("执行mongo脚本异常");
        }
    }
    /** 获取mongodb配置信息
     * @Description :
     * @param taskId :
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public Map<String,Object> getMongodbConfig(String taskId){
        // For taskId t1 this resolves to NACOS_FILE_PATH + "t1-im" + separator +
        // "weaver-im.properties".
        String configPath = InstallConstant.NACOS_FILE_PATH + taskId + "-im" + File.separator + "weaver-im.properties";
        try {
            String ip = getEnvProp(configPath, "weaver.im.mongodb.ip", taskId);
            String port = getEnvProp(configPath, "weaver.im.mongodb.port", taskId);
            String user = getEnvProp(configPath, "weaver.im.mongodb.user", taskId);
            String password = getEnvProp(configPath, "weaver.im.mongodb.pwd", taskId);
            String dbName = getEnvProp(configPath, "weaver.im.mongodb.name", taskId);
            String addrs = getEnvProp(configPath, "weaver.im.mongodb.addrs", taskId);
            // The password is masked in the log line.
            String msg = "获取到的mongodb的参数为：ip=" + ip + ",port=" + port + ",user=" + user + ",password=******"
                    + ",dbName=" + dbName + ",addrs=" + addrs;
            writeLog(msg);
            // ip, port and addrs are not checked for blanks. The values are stored under the key
            // names MongodbInit expects (username, host, database, and so on).
            if(StringUtils.isAnyBlank(user, password, dbName)){
                writeLog("weaver-im", "", "获取的mongodb参数有误");
                return null;
            }
            Map<String,Object> map = new HashMap<>();
            map.put("username",user);//用户名
            map.put("password",password);//密码
            map.put("host",ip);//ip
            map.put("port",port);//端口
            map.put("database",dbName);//数据库名
            map.put("addrs",addrs);//副本地址
            return map;
        } catch (Exception e) {
            writeErrorLog("weaver-im", "获取mongodb配置异常，原因：", e);
            return null;
        }
    }
    /**
     * 获取要执行的脚本文件，复制到安装包目录
     * @param path 脚本文件路径
     * @return
     */
    public boolean getMongoDbScript(String path){
        // The relative part uses hard-coded "/" separators below the given package path.
        String scriptPath = path +"/weaver-im/package/weaver-im/update/webapps/ROOT/WEB-INF/classes/nosqldb/sqlupgrade";
        File file = new File(scriptPath);
        if (!file.exists()){
            writeLog("mongodb脚本文件不存在，路径："+scriptPath+",无需处理");
            // A missing source directory counts as success because there is nothing to copy.
            return true;
        }
        String targetPath = InstallConstant.PACKAGE_PATH+"mongodbScript";
        try {
            File targetFile = new File(targetPath);
            //删除该目录文件，防止重复迭代
            if (targetFile.exists()){
                FileUtil.del(targetFile);
            }
            FileUtils.copyDirectory(file,targetFile);
        } catch (IOException e) {
            writeErrorLog("weaver-im","复制目录发生异常，原因：",e);
            return false;
        }
        return true;
    }

}
