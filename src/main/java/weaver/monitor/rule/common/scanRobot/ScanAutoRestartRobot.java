/*
 * Scheduled robot that finds unhealthy monitoring agent nodes and restarts them, at most once per
 * node every 15 minutes. A run is skipped when closeRestartRobot is "1" or when any MonitorCheck
 * row exists. Otherwise process scans the first page of nodes. A node whose status is not NORML is
 * restarted. A node marked normal is probed over HTTP first, and then checked over its websocket
 * if the probe fails. Before each restart, createCatalinash may push a catalina.sh to the node,
 * and the ipList map holds each IP's next allowed restart time across runs of the same instance.
 */
package weaver.monitor.rule.common.scanRobot;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.NettyStatusEnum;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorCheck;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorCheckMapper;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.request.BatchAgentDTO;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.imservice.service.MonitorRuleService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 监控中心
 * 重启异常的代理节点
 */
public class ScanAutoRestartRobot extends CronScheduleRuleTemplate{

    private static MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);

    /**
     * Maps a node IP to the earliest time another restart may be attempted. Entries are
     * overwritten on each restart and never removed.
     */
    HashMap<String, LocalDateTime> ipList = new HashMap<>();

    private MonitorAgentService server = new MonitorAgentService();

    private MonitorAgentService monitorAgentService = new MonitorAgentService();

    private static MonitorCheckMapper monitorCheckMapper = SpringContextUtil.getBean(MonitorCheckMapper.class);

    protected final Logger logger = Logger.getLogger(ScanAutoRestartRobot.class);
    @Override
    public void process() {
        //获取节点
        LogUtil.writeLog("robot","","代理巡检自启动");
        if("1".equals(SystemSetting.getProperty("closeRestartRobot"))){
            LogUtil.writeLog("robot","","关闭重启标识开启");
            return;
        }
        // A null wrapper selects every row, so any existing MonitorCheck row skips the whole run,
        // whatever its content.
        List<MonitorCheck> monitorChecks = monitorCheckMapper.selectList(null);
        if(!CollectionUtils.isEmpty(monitorChecks)){
            LogUtil.writeLog("robot","" , " 互斥过滤");
            return;
        }
        // Only page 1 with up to 100 nodes is fetched, so nodes beyond the first 100 are not
        // checked in a run.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
        for(MonitorInfo monitorInfo : pageMS.getContent()){

            if(!NettyStatusEnum.NORML.getType().equals(monitorInfo.getMonitorStatus())){
                LogUtil.writeLog("robot","" , monitorInfo.getIp() + " 节点状态：失联");
                String ip = monitorInfo.getIp();
                if(ipList.containsKey(ip)){
                    LocalDateTime date = ipList.get(ip);
                    // Throttle example: a restart at 10:00 stores 10:15. A run at 10:10 is not
                    // after 10:15, so it skips the node; a run at 10:16 restarts it and stores
                    // 10:31.
                    if(LocalDateTime.now().compareTo(date)<=0){
                        LogUtil.writeLog("robot","" ,ip +" 节点未到重启时间-到期时间："+date.toString());
                        continue;
                    }
                }
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime future = now.plusMinutes(15);
                ipList.put(ip, future);
                LogUtil.writeLog("robot", "", ip + " 节点下次重启时间-到期时间："+future.toString());
                try {
                    // The catalina.sh step runs before the restart. Its failure is only printed,
                    // so the restart is still attempted.
                    createCatalinash(monitorInfo, ip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BatchAgentReq batchStartReq = new BatchAgentReq();
                    batchStartReq.setServer(Collections.singletonList(
                            BatchAgentDTO.builder().ip(monitorInfo.getIp()).build()
                    ));
                    batchStartReq.setTargetPage("xxx");
                    LogUtil.writeLog("robot","" , monitorInfo.getIp() + "netty失联");
                    server.batchReStartAgent(batchStartReq);
                }catch (Exception e){
                    LogUtil.writeLog("robot","" , monitorInfo.getIp() + " 节点重启失败："+e.getMessage());
                    e.printStackTrace();
                }
            }else{
                //获取节点添加的远程端口
                MonitorAgentService service = new MonitorAgentService();
                Map<String, Object> monitoragent = service.getAgentDataByIp(monitorInfo.getIp());
                // The probe URL is built from the node IP and the port held in its agent data. A
                // response code of 200 counts as healthy, and the node is left alone.
                Map<String, Object> map = HttpClient.doGetAndTimeOut(
                        "http://" + monitorInfo.getIp() + ":" + monitoragent.get("port") + "/robotHttpHealth.json",
                        "utf-8", "9999", 3000);
                if((int)map.get("code")==200){
                    continue;
                }
                //查询节点状态
                Integer integer = monitorAgentService.checkWebsocket(monitorInfo);
                // Only websocket results 0 and 2 lead to a restart; any other value leaves the
                // node untouched. The throttle below is the same as in the lost-node branch.
                if(integer==2||integer==0){
                    LogUtil.writeLog("robot","" , monitorInfo.getIp() + " 节点状态："+integer);
                    String ip = monitorInfo.getIp();
                    if(ipList.containsKey(ip)){
                        LocalDateTime date = ipList.get(ip);
                        if(LocalDateTime.now().compareTo(date)<=0){
                            LogUtil.writeLog("robot","" ,ip +" 节点未到重启时间-到期时间："+date.toString());
                            continue;
                        }
                    }
                    LocalDateTime now = LocalDateTime.now();
                    LocalDateTime future = now.plusMinutes(15);
                    ipList.put(ip, future);
                    LogUtil.writeLog("robot", "", ip + " 节点下次重启时间-到期时间："+future.toString());
                    BatchAgentReq batchStartReq = new BatchAgentReq();
                    batchStartReq.setServer(Collections.singletonList(
                            BatchAgentDTO.builder().ip(monitorInfo.getIp()).build()
                    ));
                    batchStartReq.setTargetPage("xxx");
                    LogUtil.writeLog("robot","" , ip + " 节点0失联且2未启动已重启"+integer);
                    try {
                        createCatalinash(monitorInfo, ip);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Restart errors in this branch are written to the robot log.
                    try {
                        server.batchReStartAgent(batchStartReq);
                    }catch (Exception e){
                        LogUtil.writeLog("robot","" , ip + " 节点重启失败："+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Ensures that a Tomcat node on a non-Windows monitor host has bin/catalina.sh, but only when
     * the latest MASTER_ROBOT version is one of two specific release strings. If the remote lookup
     * fails, the script is rebuilt and copied over. Exceptions propagate to process, which prints
     * them.
     */
    private void createCatalinash(MonitorInfo monitorInfo, String ip) throws Exception {
        QueryWrapper<MonitorVersionLogs> querySystemRelation = new QueryWrapper();
        querySystemRelation.eq("monitor_type" ,"MASTER_ROBOT");
        querySystemRelation.orderByDesc("update_time");
        // Newest first by update_time, so get(0) is the most recent MASTER_ROBOT entry. An empty
        // result makes get(0) throw, which the callers catch.
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(querySystemRelation);
        MonitorVersionLogs monitorVersionLog = monitorVersionLogs.get(0);
        String version = monitorVersionLog.getVersion();
        if(("V5.0.9.320240814-RC".equals(version) || "V5.0.9.320240813-RC".equals(version)) && PlatformConfigHelper.isTomcat() && !SystemUtils.IS_OS_WINDOWS){
            // A remote find on the script's path serves as a presence check. A false success flag
            // in the result triggers the rebuild below.
            String chmodCommond = " find  "+ monitorInfo.getMonitorDir()+"/bin/catalina.sh";
            CreateServerService csService = new CreateServerService();
            Map<String, Object> resultChmodMap = csService.remoteExeShell(ip, chmodCommond,"catalinaLog");
            Boolean success = (Boolean) resultChmodMap.get("success");
            if(!success){
                MonitorRuleService monitorRuleService = new MonitorRuleService();
                monitorRuleService.builderSH(monitorInfo);
                // After builderSH, the local cmd/catalina.sh under the web app root is sent to the
                // node's bin directory as root with mode 0755.
                String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(),File.separator,"cmd", File.separator,"catalina.sh");
                String param = String.format("src=%s dest=%s owner=root group=root mode=0755",filePath,monitorInfo.getMonitorDir()+"/bin/catalina.sh");
                CreateServerService remoteTransFile = new CreateServerService();
                remoteTransFile.remoteTransFile(ip,"root" , RuntimeUtil.getWebAppRootPath()+File.separator +"cmd",param,monitorInfo.getMonitorDir()+"/bin/");
                CreateServerService remoteExeShell = new CreateServerService();
                // chmod 755 is then run remotely on the copied script as a separate shell call
                // after the transfer.
                remoteExeShell.remoteExeShell(ip,"chmod 755 "+ monitorInfo.getMonitorDir()+"/bin/catalina.sh","catalinaLog");
            }
        }
    }
}
