/*
 * Receives file-change reports from monitor nodes and stores the accepted ones as
 * WatchFileChangeEntity records. The packet body is read as a string map and filtered first by
 * path pattern and by whether an upgrade task is running, then by the server whitelist. Only then
 * does it reach handlerDataInsert, which drops duplicates and stamps the current time before
 * inserting.
 */
package weaver.monitor.rule.netty.handler;

import java.util.Map;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.entity.WatchFileChangeEntity;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.WatchFileChangeMapper;
import weaver.monitor.rule.common.ui.fileMonitor.util.CheckUpgradeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.util.WhiteListUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class FileMonitorHandler extends RcBaseService implements BasePacketHandler {

    /**
     * Shared by every call; inserts reach it only through the synchronized handlerDataInsert.
     */
    private static WatchFileChangeMapper mapper = new WatchFileChangeMapper();

    /**
     * 处理监控节点传输文件信息
     */
    @Override
    public Object run(DataPacket message) {
        try{
            // The cast is unchecked; a missing filePath causes a NullPointerException, which the
            // outer catch logs before the method returns null.
            Map<String, String> data = (Map<String, String>) message.getBody();
            // 文件名
            String fileName = data.get("fileName");
            // 文件路径
            String filePath = data.get("filePath");
            //系统迁移需要错误日志
            boolean warringFlag = false;
            //判断是否在升级中
            boolean upgradeingFlag = CheckUpgradeUtil.getUpgradingTask();
            //变动文件路径中有front或者nginx或者slb的,并且同时有build和version的,接入系统迁移错误日志
            if((filePath.contains("front") || filePath.contains("nginx")  || filePath.contains("slb") ) && filePath.contains("build") && filePath.contains("version")){
                warringFlag = true;
                if (!upgradeingFlag){
                    //用于错误报警
                    SystemMigrationLogger.info("此时升级已结束，但检测到前端文件发生了变动，入库处理:"+ filePath);
                }else{
                    //用于错误报警
                    SystemMigrationLogger.info("重要日志，记录升级期间前端版本文件变动信息，升级期间文件变动不做入库，只存在日志里:"+ filePath + ":///type:"+ data.get("type"));
                    return null;
                }
            }else{
                //.log,.properties,.jsp结尾的文件不做监控
                if (fileName.endsWith(".log") || fileName.endsWith(".properties") || fileName.endsWith(".jsp")){
                    ToolUpgradeLogger.info(".log,properties结尾文件不做监控");
                    return null;
                }else if(upgradeingFlag && !filePath.contains("gateway")){
                    return null;
                }
            }
            String type = data.get("type");
            String changeDate = data.get("timeStr"); //时间
            //服务器id
            String serverId = data.get("serverId");
            //服务器名
            String serverName = data.get("serverName");
            String ip = data.get("ip");
            //白名单过滤
            boolean whiteListFlag = WhiteListUtil.whiteListFilter(serverName, filePath);
            // Whitelisted changes return true, the only non-null result of run.
            if(whiteListFlag) {
                ToolUpgradeLogger.info("白名单文件，不进行文件变动入库");
                return true;
            }
            WatchFileChangeEntity entity = new WatchFileChangeEntity();
            entity.setBakField("");// 备用字段
            entity.setIp(ip);
            entity.setChangeDate(changeDate);
            entity.setType(type);
            entity.setFilePath(filePath);
            entity.setFileName(fileName);
            entity.setServerId(serverId);
            entity.setServerName(serverName);
            //如果为前端制品文件变动,做错误日志记录
            if (warringFlag) {
                SystemMigrationLogger.info("--------222222TEST");
            }
            handlerDataInsert(entity);
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("实时文件变动监控数据插入数据库抛出异常:"+e.toString());
        }
        return null;
    }

    /**
     * Static and synchronized, so the existence check and the insert cannot interleave between
     * concurrent handler calls in this JVM.
     */
    public synchronized static void handlerDataInsert(WatchFileChangeEntity entity) {
        // The check runs before changeDate is overwritten, so any use it makes of that field sees
        // the node's timeStr, while the stored row gets the server's current time.
        if(WatchFileChangeMapper.checkRecordExist(entity)){
            return;
        }
        entity.setChangeDate(TimeUtil.getCurrentTimeString());
        mapper.insertFileChange(entity);
    }
}
