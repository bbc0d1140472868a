/*
 * Keeps secondary-development files in step across servers when a monitor node reports a change.
 * run checks the path against the server's share directory and asks SecondevFileService whether
 * the change needs syncing. It then either deletes the file (type 2) or downloads it into a backup
 * tree under the web app root and spreads it to the other weaver-ecode-service machines. The
 * master monitor is handled with local file operations and the other robots over HTTP. Both
 * branches end by logging the change and calling SecondevUtil.addServerInit, and isWithin keeps
 * each derived path inside its base directory.
 */
package weaver.monitor.rule.netty.handler;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileService;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;

public class SecondevFileHandler extends RcBaseService implements BasePacketHandler {

    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    @Override
    public Object run(DataPacket message){
        try{
            // When secondev operations are not allowed, the method returns an empty string rather
            // than null and logs nothing.
            boolean opAllowed = SecondevUtil.checkSecondevOp();
            if(!opAllowed){
                return "";
            }
            logger.info(">>>>>>>>监控有文件变动 "+ JSONObject.toJSONString(message));
            // Root of the backup tree; the share-relative part of the reported path is appended to
            // it below.
            String backPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
            Map<String, String> data = (Map<String, String>) message.getBody();
            String filePath = data.get("filePath");
            String md5sum = data.get("md5sum");
            String serverName = data.get("serverName");
            String type = data.get("type");
            String ip = data.get("ip");
            String timeStr = data.get("timeStr");
            String fileName = data.get("fileName");
            String serverId = data.get("serverId");
            String sharePath = SecondevUtil.getSharePath(serverId);
            // A null or empty share path turns this check off; otherwise a path such as
            // /share/../etc/x resolves outside the share and is dropped.
            if(sharePath != null && !sharePath.isEmpty() && !isWithin(sharePath, filePath)){
                logger.info(">>>>>SecondevFileHandler 文件路径不在共享目录内 ："+filePath);
                return null;
            }
            File file = new File(filePath);
            String parent = file.getParent();
            // getParent is null for a bare file name, so this constructor throws, and the outer
            // catch logs the error and returns null.
            File parentDir = new File(parent);
            if(!parentDir.exists()){
                parentDir.mkdirs();
            }
            // Only changes that checkSyncFlag accepts for this path and md5 go on; the rest return
            // null before any file is touched.
            boolean flag = SecondevFileService.checkSyncFlag(filePath, md5sum);
            if(!flag){
                logger.info(">>>>>SecondevFileHandler checkSyncFlag  ："+flag);
                return null;
            }
            if("2".equals(type)){
                //删除主节点  从节点 监控节点下载的文件
                //去掉共享路径前缀,得到相对路径
                String subFilePath = sharePath == null ? filePath : filePath.replace(sharePath,"");
                String targetFilePath = backPath + subFilePath;
                // The canonical comparison rejects targets that climb out of the backup root
                // through .. segments.
                if(!isWithin(backPath, targetFilePath)){
                    logger.info(">>>>>SecondevFileHandler 文件路径不在备份目录内 ："+targetFilePath);
                    return null;
                }
                logger.info(">>>>>SecondevFileHandler 主节点删除  ："+targetFilePath);
                FileUtil.del(new File(targetFilePath));
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                for (ServerInfo serverInfo : serverInfoList){
                    String rotbotIp = serverInfo.getMachineInfo().getIp();
                    // The reporting node is skipped, since the change came from there.
                    if(ip.equals(rotbotIp)){
                        continue;
                    }
                    boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                    // For the master monitor, the installed file at filePath is deleted locally
                    // rather than over HTTP.
                    if(isMaster){
                        //如果是主监控节点,直接删除
                        File installFile = new File(filePath);
                        if(installFile.exists()){
                            FileUtil.del(installFile);
                        }
                    }else{
                        //剩余的监控节点通知删除
                        Map<String, Object> map = new HashMap<>();
                        // The robot receives the path as a one-element JSON array, and its
                        // response is only logged, so a failed removal does not stop the loop.
                        map.put("filePath", JSONObject.toJSONString(Arrays.asList(filePath)));
                        String respon = HttpClient.doPostSecurity("removeSecondevFile", "e-monitor-robot-e10", rotbotIp, map, 6 * 60*60*1000, 15000);
                        logger.info(">>>>>从主节点告知监控节点删除 ："+rotbotIp + "  结果 ："+ respon);
                    }
                }
                //删除该安装路径的md5记录
                SecondevUtil.delMd5ByInstallPath(filePath);
            }else{
                //从监控节点下载文件到当前服务器
                //去掉共享路径前缀,得到相对路径
                String subFilePath = sharePath == null ? filePath : filePath.replace(sharePath,"");
                String targetFilePath = backPath + subFilePath;
                if(!isWithin(backPath, targetFilePath)){
                    logger.info(">>>>>SecondevFileHandler 文件路径不在备份目录内 ："+targetFilePath);
                    return null;
                }
                logger.info(">>>>>从监控节点下载文件到当前服务器  ："+ targetFilePath);
                File targetFile = new File(targetFilePath);
                // Missing parent directories are created first so the download has somewhere to
                // write.
                if(!targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }
                boolean copyFlag = HttpClient.postDownLoadSecurity(ip, filePath, targetFilePath, 3 * 60*1000, 5000);
                logger.info(">>>>>从监控节点复制文件到主节点 ："+ip + " result ："+copyFlag);
                // File info is recorded even when the download failed; only the distribution below
                // depends on copyFlag.
                SecondevFileService.addFileInfo(fileName,filePath, md5sum, timeStr);
                //告知主节点,和剩余的监控节点更新
                if(copyFlag) {
                    List<String> fileList = new ArrayList<>();
                    fileList.add(targetFilePath);
                    //通知剩余的监控节点更新
                    List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                    for (ServerInfo serverInfo : serverInfoList){
                        String rotbotIp = serverInfo.getMachineInfo().getIp();
                        if(ip.equals(rotbotIp)){
                            continue;
                        }
                        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                        // The master gets the backup copy placed in the directory of the original
                        // path, under the same file name.
                        if(isMaster){
                            File parentFile = new File(filePath).getParentFile();
                            if(!parentFile.exists()){
                                parentFile.mkdirs();
                            }
                            FileUtils.copyFileToDirectory(new File(targetFilePath), parentFile);
                        }else {
                            // The directory is cut at the last occurrence of fileName, e.g.
                            // /data/share/js/a.js with a.js gives /data/share/js/. If fileName
                            // does not occur, lastIndexOf returns -1, substring throws, and the
                            // outer catch logs it.
                            HttpClient.postUpdateSecurity(rotbotIp, false, filePath.substring(0, filePath.lastIndexOf(fileName)), fileList);
                            logger.info(">>>>>从主节点推到监控节点 ："+ rotbotIp + " result ："+copyFlag);
                        }
                    }
                }
            }
            // Both branches reach this point, but the early returns above skip it.
            SecondevFileService.addFileLog(fileName, filePath, serverName, ip, md5sum, type, timeStr);
            SecondevUtil.addServerInit(serverName, "","n");
        }catch (Exception e){
            e.printStackTrace();
            logger.info(">>>>>SecondevFileHandler 异常"+e.getMessage());
        }
        return null;
    }

    /**
     * Compares canonical forms, so .. segments and symbolic links are resolved. The separator
     * suffix keeps /web/bak2 from counting as inside /web/bak, while the base itself does count as
     * inside. An IOException from canonicalization goes up to run's catch.
     */
    private static boolean isWithin(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
}
