/*
 * Runs a scheduled health sweep over the servers of type "E10_MICRO": it probes each instance's
 * health endpoint, rechecks instances that answer 402 or 403, and collects those that stay that
 * way and are not starting or stopped. For the collected servers it sends alerts on one executor
 * and queues temporary take-down tasks and, when enabled, stop-and-start tasks on another, capped
 * per service name by a quota. The quota map serverNode is rebuilt at the start of each process
 * call and lowered by the probe phase, so getShouldDownServer must run before the take-down and
 * restart loops read it. restartName remembers instances found starting so later sweeps skip them,
 * and nextTime with jstackCount throttle the thread dumps taken while a server is being rechecked.
 */
package weaver.monitor.rule.common.scanRobot;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.WaringSetting;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.jvmstack.JVMStackCollectRule;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.mapper.WaringSettingMapper;
import weaver.monitor.rule.common.request.TemporaryReq;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.ApplogService;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.LinuxOP;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

/**
 * The scheduling template calls process; every other method here is reached from it, directly or
 * through the probe tasks.
 */
public class ScanCheckService extends CronScheduleRuleTemplate {
    protected static final Logger logger = Logger.getLogger(ScanCheckService.class);
    /**
     * These collaborators are looked up from the Spring context when the instance is built, so the
     * context must already be up when this class is created.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    /**
     * waringExecutor runs the alert step, checkServiceExecutor runs one health probe per server,
     * and getServerLogListExecutor runs the take-down and restart tasks, which may each hold a
     * thread for 60 or 90 seconds.
     */
    private Executor waringExecutor = SpringContextUtil.getBean("waringExecutor", Executor.class);
    private static WaringSettingMapper systemRelationMapper = SpringContextUtil.getBean(WaringSettingMapper.class);
    private Executor checkServiceExecutor = SpringContextUtil.getBean("checkServiceExecutor", Executor.class);
    private Executor getServerLogListExecutor = SpringContextUtil.getBean("getServerLogListExecutor", Executor.class);
    /**
     * Shared singleton that supplies the jstack directory and writes thread dumps for servers on
     * the master monitor machine.
     */
    private static final ServerOperationRule OPERATION_RULE = ServerOperationRule.getInstance();

    //打印jstack备份文件生成 时间参数
    private static Map<String, LocalDateTime> nextTime = new HashMap<>();
    //server打印次数参数
    private static Map<String, Integer> jstackCount = new HashMap<>();

    /**
     * Loaded from the first WaringSetting row in process; if no row exists it keeps whatever an
     * earlier run left on this instance, and a null value stops the sweep.
     */
    private  Boolean openStatus;
    //历史日志过滤时间
    private final long MAX_LOG_EXIST_TIME = 60 * 60 * 1000;
    private final String split = "\t";
    /**
     * Accepts only regular files ending in ".log" whose last change is more than 3,600,000 ms (one
     * hour) old; createJstak zips and removes these before writing a new dump.
     */
    private  final FileFilter logFilter = new FileFilter() {

        @Override
        public boolean accept(File f) {
            return f.isFile() && f.getName().endsWith(".log") && (System.currentTimeMillis() - f.lastModified()) > MAX_LOG_EXIST_TIME;
        }
    };

    private Integer mixNode;

    /**
     * Maps getIpPortServer() to an epoch-second deadline until which that instance is treated as
     * starting; probe threads and the caller thread both touch it, so every access is synchronized
     * on the map itself.
     */
    HashMap<String,Long> restartName = new HashMap<>();
    /**
     * Filled from the settings row, but the restart step in process reads the system property of
     * the same name through a local variable instead.
     */
    private Boolean autoRestart;

    private static SentMessage sentMessage =  SentMessage.getInstance();
    /**
     * Alert pacing threshold used by warring; the counter it is compared with grows by 10 on each
     * flagged run without a send.
     */
    private Integer waringTime;

    //告警次数发送限制器
    private Map<String,Integer> waringTimeNum = new  HashMap<>();
    /**
     * Per service name, how many more instances may be taken down or restarted in the current
     * sweep; it starts at half the instance count.
     */
    private static Map<String, Long> serverNode = new HashMap<>();

    /**
     * One sweep: build quotas, load settings, find failing servers, alert asynchronously, then
     * queue take-down and restart tasks. Those tasks are not awaited, so process can return while
     * they are still sleeping or acting.
     */
    @Override
    public void process() {
        logger.info("平滑切换 任务开始执行 ");
        // The sweep covers exactly this list; quotas, probes and actions are all derived from it.
        List<ServerInfo> serverInfos = serverInfoMapper.getServerInfosByType("E10_MICRO");
        // Counts instances per service name and halves the count with integer division, e.g. 5
        // instances give a quota of 2 and a single instance gives 0, so a one-instance service is
        // never taken down or restarted by this rule.
        serverNode = serverInfos.stream().collect(Collectors.groupingBy(ServerInfo::getServerName, Collectors.counting()));
        serverNode.forEach((x,y)->{
            serverNode.put(x,y/2);
        });

        // Fallback used only for the log line below when the table is empty; getShouldDownServer
        // is reached only when openStatus is TRUE, which needs a row from this or an earlier run.
        WaringSetting waringSetting = new WaringSetting();
        // Reads all rows with no condition and only the first one is used.
        List<WaringSetting> waringSettings= systemRelationMapper.selectList(null);

        if(!CollectionUtils.isEmpty(waringSettings)){
             waringSetting = waringSettings.get(0);
            openStatus= waringSetting.getOpenStatus();
            mixNode = waringSetting.getMixNode();
            autoRestart = waringSetting.getAutoRestart();
            waringTime=waringSetting.getWaringTime();
        }
        List<ServerInfo> shouldDownServerMap =null;
        // Both null and false end the sweep here, before any probe is sent.
        if (!Boolean.TRUE.equals(openStatus)){
            return;
        }
        logger.info("平滑切换 配置参数 "+ JSONObject.toJSONString(waringSetting));
        // Blocks until every probe task has finished, so the returned list is complete.
        shouldDownServerMap = getShouldDownServer(serverInfos,waringSetting);


        //监控告警事件
        List<ServerInfo> finalShouldDownServerMap = shouldDownServerMap;
        // Alerts run apart from the actions below; an exception inside warring is printed and does
        // not stop the take-down or restart.
        CompletableFuture.supplyAsync(() -> {
            try {
                warring(finalShouldDownServerMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        },waringExecutor);
        // A value of "1" skips only the temporary take-down loop; the restart step below is
        // governed separately.
        String temporaryUpDownClose = SystemSetting.getProperty("temporaryUpDownClose");

        if("1".equals(temporaryUpDownClose) || CollectionUtils.isEmpty(shouldDownServerMap)){

        }
        else{
            // A copy is used so this loop cannot use up the quota that the restart loop reads
            // later from serverNode.
            Map<String, Long> downNode = new HashMap<>(serverNode);
            for (ServerInfo serverInfo:shouldDownServerMap
            ) {
                Long nodeNum = downNode.get(serverInfo.getServerName());
                // Example: a service with 4 instances has a quota of 2; if three of its instances
                // are flagged and none were lowered during probing, the third one is skipped here.
                if(nodeNum<=0){
                    logger.info("平滑切换 节点受限不下线：ip:{}serverName{}", serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                    continue;
                }
                downNode.put(serverInfo.getServerName(), nodeNum-1);
                // Each task builds a TemporaryReq from the server row and asks ServerAction to
                // take it down temporarily; any exception, including a bad port string, is printed
                // and ends only that task.
                CompletableFuture.supplyAsync(() -> {

                    try {
                        logger.info("平滑切换 健康检测服务下线 " +JSONObject.toJSONString(serverInfo));
                        HashMap<String, Object> serverInfoMap = new HashMap<>();
                        serverInfoMap.put("id", serverInfo.getId());
                        TemporaryReq temporaryReq = new TemporaryReq();
                        temporaryReq.setIp(serverInfo.getMachineInfo().getIp());
                        temporaryReq.setServerName(serverInfo.getServerName());
                        // Integer.parseInt throws on a non-numeric port, which the surrounding
                        // catch absorbs, so no take-down is sent for that server.
                        temporaryReq.setPort(Integer.parseInt(serverInfo.getServerport()));
                        temporaryReq.setInstallPath(serverInfo.getInstallPath());
                        temporaryReq.setIsMasterNode(serverInfo.getIsMasterNode()==1?true:false);
                        ServerAction.getInstance().temporaryUpDown(temporaryReq);
                        // Holds the executor thread for 60 seconds after the request is sent.
                        Thread.sleep(60000);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return null;
                },getServerLogListExecutor);
                logger.info("平滑切换服务下线 ：ip:{}服务名{} shellResult{}", serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath());
            }

        }


        // Restarts happen only when the system property is exactly "1"; any other value, including
        // null, ends the sweep here.
        String autoRestart = SystemSetting.getProperty("autoRestart");
        if(!"1".equals(autoRestart)){
            logger.info("平滑切换 重启标识未开启");
            return;
        }
        if(CollectionUtils.isEmpty(shouldDownServerMap)){
        }
        else{
            for (ServerInfo serverInfo:shouldDownServerMap
            ) {
                // Unlike the loop above, this reads serverNode directly, which already reflects
                // slots used up by starting or stopped servers during probing.
                Long nodeNum = serverNode.get(serverInfo.getServerName());
                // The quota is consumed before the restart task is queued, so later entries with
                // the same name see the lower count. The temporary down loop above lowers only a
                // copy of the quota.
                if(nodeNum>0){
                    serverNode.put(serverInfo.getServerName(),serverNode.get(serverInfo.getServerName())-1);
                    // Steps run in this order: temporary take-down, stop, 90-second wait, start.
                    // An exception in an earlier step skips the later ones, so a failed stop means
                    // start is never called.
                    CompletableFuture.supplyAsync(() -> {

                        try {
                            logger.info("健康检测服务重启 shangxia restart server" +JSONObject.toJSONString(serverInfo));
                            HashMap<String, Object> serverInfoMap = new HashMap<>();
                            serverInfoMap.put("id", serverInfo.getId());
                            TemporaryReq temporaryReq = new TemporaryReq();
                            temporaryReq.setIp(serverInfo.getMachineInfo().getIp());
                            temporaryReq.setServerName(serverInfo.getServerName());
                            temporaryReq.setPort(Integer.parseInt(serverInfo.getServerport()));
                            temporaryReq.setInstallPath(serverInfo.getInstallPath());
                            temporaryReq.setIsMasterNode(serverInfo.getIsMasterNode()==1?true:false);
                            ServerAction.getInstance().temporaryUpDown(temporaryReq);
                            ServerAction.getInstance().stopServer(serverInfoMap);
                            logger.info("健康检测服务停止  server" +JSONObject.toJSONString(serverInfo));
                            // Holds the executor thread for 90 seconds between stop and start.
                            Thread.sleep(90000);
                            logger.info("健康检测服务启动  server" +JSONObject.toJSONString(serverInfo));
                            ServerAction.getInstance().startServer(serverInfoMap);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        return null;
                    },getServerLogListExecutor);
                    logger.info("平滑切换服务重启：ip:{}服务名{} shellResult{}", serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath());
                }else {
                    logger.info("平滑切换 节点受限不重启：ip:{}serverName{}", serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                }


            }

        }






        }

    /**
     * Sends a downtime message per flagged server, paced by a counter keyed on IP plus service
     * name. Trace with waringTime 30: the first flag sends and stores 0, the next flags store 10,
     * 20, 30, and the flag after that sends and resets to 0, so every fifth consecutive flag
     * sends.
     */
    private void warring(List<ServerInfo> shouldDownServerMap) {
        if(!CollectionUtils.isEmpty(shouldDownServerMap)){
            for(ServerInfo serverInfo:shouldDownServerMap){
                try {
                    //推送消息
                    Integer intergeNum = waringTimeNum.get(serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                    if(intergeNum!=null){
                        if(waringTime<=intergeNum){
                            String message = "告警项:"+ serverInfo.getServerName()+",平滑切换探测检测到服务宕机";
                            String result = sentMessage.message(serverInfo.getMachineInfo().getIp(), message, serverInfo.getServerName()+ UUID.randomUUID(), serverInfo.getServerName()+UUID.randomUUID());
                            logger.info("推送结果："+result);
                            waringTimeNum.put(serverInfo.getMachineInfo().getIp()+serverInfo.getServerName(),0);
                        }
                        else{
                            // Counts grow by 10 per flagged run, so waringTime acts as a multiple
                            // of 10 runs rather than a plain run count.
                            waringTimeNum.put(serverInfo.getMachineInfo().getIp()+serverInfo.getServerName(),intergeNum+10);
                        }
                    }else{
                        String message = "告警项:"+ serverInfo.getServerName()+",平滑切换探测检测到服务宕机";
                        String result = sentMessage.message(serverInfo.getMachineInfo().getIp(), message, serverInfo.getServerName()+ UUID.randomUUID(), serverInfo.getServerName()+UUID.randomUUID());
                        logger.info("推送结果："+result);
                        waringTimeNum.put(serverInfo.getMachineInfo().getIp()+serverInfo.getServerName(),0);
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                    logger.info("告警事件 event 推送异常, errMsg: {}", t.getMessage());
                }
            }
        }

    }

    /**
     * Removes from the list every server that should not be acted on and keeps those that are
     * running but not starting. Gateway and weaver-im installs, servers with no matching Tomcat
     * process, and servers whose jstack output is non-empty are removed.
     */
    private void filterServer(List<ServerInfo> shouldDownServerMap) {
        shouldDownServerMap.removeIf(serverInfo ->{
            Integer isMasterNode = serverInfo.getIsMasterNode();
            // The last segment of the install path is taken as the process name matched in the ps
            // output below.
            String[] split1 = serverInfo.getInstallPath().split("/");
            // These install types are always removed, whatever state they are in.
            if(split1[split1.length-1].contains("gateway")|| split1[split1.length-1].contains("weaver-im")){
                return  true;
            }

            // A master node is checked with local shell commands; any other node is checked over
            // the remote shell on its IP.
            if(isMasterNode==1) {
            // The name must be bounded by non-alphanumeric characters, so "order" does not match
            // "orders"; the Bootstrap filter keeps only Tomcat processes and "grep -v grep" drops
            // the grep itself.
            String result = LinuxOP.doLinuxShellLocal("ps -ef|grep [^a-zA-Z0-9]" + split1[split1.length - 1] + "[^a-zA-Z0-9]  |grep org.apache.catalina.startup.Bootstrap |grep -v grep");
            // In ps -ef output the second whitespace-separated field is the PID, so sx[1] is the
            // PID from the first matching line.
            String[] sx = result.split("\\s+");
                logger.info("平滑切换ps -ef：ip:{}服务名{} shellResult{}", serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath(), result);
                boolean flagex = result.contains(split1[split1.length - 1]);
            if (!flagex) {
                logger.info("平滑切换未启动：ip:{}服务名{} shellResult{}", serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath(), result);
                return true;
            }

                // Lists the thread dump lines for the startup thread; the local check forces the
                // dump with -F, while the remote check below uses -l.
                String jstack = LinuxOP.doLinuxShellLocal(serverInfo.getMachineInfo().getJdkHome() + "/bin/jstack -F " + sx[1] + " |grep localhost-startStop");

                // Any non-empty output removes the server, whether or not it names the startup
                // thread; only empty output lets it through to be kept.
                if(!StringUtils.isEmpty(jstack)){
                    if(jstack.contains("localhost-startStop")){
                        logger.info("平滑切换启动中：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath(), jstack);
                        return true;
                    }
                    else {
                            logger.error("平滑切换启动中报错：ip:{}服务名{} shellResult{}", serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath(), jstack);
                        return true;
                    }
                }

            }
            else {
            // Same process-name match as the local branch, run on the server's own machine.
            XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(serverInfo.getMachineInfo().getIp(), "ps -ef|grep [^a-zA-Z0-9]" + split1[split1.length - 1] + "[^a-zA-Z0-9]  |grep org.apache.catalina.startup.Bootstrap |grep -v grep");
            String result = xcShellResult.getResult();
            String[] s = result.split("\\s+");
                boolean flage = result.contains(split1[split1.length - 1]);

                logger.info("平滑切换ps -ef：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath(), result);
            if (!flage) {
                logger.info("平滑切换未启动：ip:{}服务名{} shellResult{}",  serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath(), result);
                return true;
            }
            // s[1] is the PID field from the remote ps output, read the same way as sx[1].
            XcShellResult xcShellResult2 = XcShellUtils.doLinuxShellRemote2(serverInfo.getMachineInfo().getIp(), serverInfo.getMachineInfo().getJdkHome() + "/bin/jstack -l " + s[1] + " |grep localhost-startStop");

            if(!StringUtils.isEmpty(xcShellResult2.getResult())){
                if(xcShellResult2.getResult().contains("localhost-startStop")){
                    logger.info("平滑切换启动中：ip:{}服务名{} shellResult{}", serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath(), xcShellResult2.getResult());
                    return true;
                }
                else {
                        logger.error("平滑切换启动中报错：ip:{}服务名{} shellResult{}", serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath(), xcShellResult2.getResult());
                    return true;
                }
            }
            }
            logger.info("平滑切换告警：ip:{}服务名{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
            // Reached only for a running instance whose jstack output came back empty, so it stays
            // in the list.
            return false;
        });
    }

    /**
     * Starts one probe task per server and waits for all of them; a server is flagged only if it
     * answers 402 or 403 on the first probe and on every recheck and is never found stopped or
     * starting.
     */
    private List<ServerInfo> getShouldDownServer(List<ServerInfo> serverInfos,WaringSetting waringSetting){
        // A Vector because probe tasks on checkServiceExecutor add to it concurrently.
        Vector<ServerInfo> shouldDownService = new Vector<>();
        List<CompletableFuture<Object>> result = new ArrayList<>();
        for(ServerInfo serverInfo:serverInfos){

            // Read again for each server; the timeout defaults to 300 when the property is empty,
            // and a non-numeric value throws out of this method.
            String socketTimeOut1 = SystemSetting.getProperty("socketTimeOut");
            Integer socketTimeOut=300;
            if(!StringUtils.isEmpty(socketTimeOut1)){
                socketTimeOut = Integer.parseInt( SystemSetting.getProperty("socketTimeOut"));
            }
            logger.info("平滑切换 socketTimeOut{}",socketTimeOut);
            // Instances whose name contains "im-leveldb" are never probed or flagged.
            if(serverInfo.getServerName().contains("im-leveldb")){
                continue;
            }
            Long s;
            // Reads under the map's lock because probe tasks write this map from other threads.
            synchronized (restartName) {
                s = restartName.get(serverInfo.getIpPortServer());
            }
            if(s != null){
                // While the deadline is still ahead, the server is probed once on this thread: a
                // 200 clears the mark early, and either way the server takes one quota slot and is
                // skipped for this sweep.
                if(Instant.now().getEpochSecond()<=s){
                    // Health probe reused below; the map carries at least "code" and "runtime".
                    Map<String, Object> map = HttpClient.doGetAndTimeOut("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", "utf-8", "9999",socketTimeOut);
                    if((Integer)map.get("code")==200){
                        logger.info("平滑切换 启动中恢复 ：ip:{}serverName{}", serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                        synchronized (restartName) {
                            restartName.remove(serverInfo.getIpPortServer());
                        }
                    }
                    subServerNode(serverInfo);
                    continue;
                }
                else{
                    // The deadline has passed, so the mark is dropped and the server is probed
                    // normally.
                    logger.info("平滑切换 启动中恢复：ip:{}serverName{}", serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                    synchronized (restartName) {
                        restartName.remove(serverInfo.getIpPortServer());
                    }
                }
            }
            Integer finalSocketTimeOut = socketTimeOut;
            // Each probe returns null; its only output is adding to shouldDownService.
            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {

                // Gateways are never probed or flagged.
                if (serverInfo.getServerName().contains("gateway")) {
                    return null;
                }

                Map<String, Object> map = HttpClient.doGetAndTimeOut("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", "utf-8", "9999",finalSocketTimeOut);
                logger.info("平滑切换检测：ip:{}服务名{}，时间{},code{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), map.get("runtime"), map.get("code"));
                if ((Integer) map.get("code") == 200) {
                    return null;
                }
                else {

                    // Only 402 and 403 lead to rechecks; any other non-200 code is logged and
                    // ignored.
                    if ((Integer) map.get("code") == 403||(Integer) map.get("code") == 402) {
                        // A stopped or starting server is left alone; serverStartingStatus has
                        // already taken its quota slot and may have set restartName.
                        if(serverStartingStatus(serverInfo)){
                            logger.info("平滑切换 return" +JSONObject.toJSONString(waringSetting));
                            return null;
                        };
                        logger.info("平滑切换 多次检测参数 " +JSONObject.toJSONString(waringSetting));
                        // Example: with getRuntimeNum() 3 and getRuntime() 10000, a failing server
                        // gets up to three thread dumps and about 30 seconds of waits before being
                        // flagged. With 0 rounds it is flagged right after the first failed probe.
                        for (int i = 0; i < waringSetting.getRuntimeNum(); i++) {
                             logger.info("平滑切换服务{}次检测：ip:{}服务名{}", i, serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());

                            logger.info("平滑切换打印线程日志：ip:{}服务名{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                            //打印线程堆栈
                            try {
                                createJstak(serverInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The wait is in milliseconds, as Thread.sleep takes; the probe
                                // thread is held for it.
                                Thread.sleep(waringSetting.getRuntime());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // A 200 on any recheck is treated as a passing glitch and the server
                            // is not flagged.
                            map = HttpClient.doGetAndTimeOut("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", "utf-8", "9999",finalSocketTimeOut);

                            if (map.get("code") != null && (Integer) map.get("code") == 200) {
                                logger.info("平滑切换检测服务抖动{}：ip:{}服务名{}", i, serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                                return null;
                            }
                            // A code other than 402 or 403 on a recheck also stops the checks
                            // without flagging.
                            if ((Integer) map.get("code") != 403 && (Integer) map.get("code") != 402) {
                                logger.info("平滑切换检测过滤：ip:{}服务名{}{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), map.get("code"));
                                return null;
                            }
                            if(serverStartingStatus(serverInfo)){
                                return  null;
                            };
                        }

                        // Reached only after every recheck still returned 402 or 403 and the
                        // server was never stopped or starting.
                        logger.info("平滑切换检测读取超时：ip:{}服务名{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());

                        shouldDownService.add(serverInfo);
                    } else {
                        logger.info("平滑切换检测过滤：ip:{}服务名{}{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), map.get("code"));
                    }
                }

                return null;
            }, checkServiceExecutor);
            result.add(objectCompletableFuture);
        }
        // join waits for every probe; each returns null, so the collected list is always empty and
        // is discarded, and the call serves as the wait.
        result.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());

        return shouldDownService;
    }

    /**
     * Takes a thread dump of a failing server at most once per jstackTime seconds per instance,
     * and once five dumps are counted, blocks further dumps until a 30-minute window has passed.
     * The PID used here comes from serverStartingStatus, which getShouldDownServer calls before
     * this method.
     */
    public synchronized void createJstak(ServerInfo serverInfo) {
        Boolean flage = false;
        LocalDateTime now = LocalDateTime.now();
        // First dump for this instance: schedule the next allowed dump, open the 30-minute window
        // stored under the key with "BigTime" appended, and start the count at 1.
        if (nextTime.get(serverInfo.getIpPortServerName()) == null) {
            String jstackTime = getJstackTime();
            LocalDateTime localDateTime = now.plusSeconds(Integer.parseInt(jstackTime));
            nextTime.put(serverInfo.getIpPortServerName(), localDateTime);
            LocalDateTime minutes = now.plusMinutes(30);
            nextTime.put(serverInfo.getIpPortServerName() + "BigTime", minutes);
            jstackCount.put(serverInfo.getIpPortServerName(), 1);
            System.out.println("线程正在打印" + serverInfo.getIpPortServerName() + "线程日志，下次打印时间" + localDateTime.toString());
            flage = true;
        } else if(now.compareTo(nextTime.get(serverInfo.getIpPortServerName())) > 0) {
            String jstackTime = getJstackTime();
            LocalDateTime localDateTime = now.plusSeconds(Integer.parseInt(jstackTime));
            nextTime.put(serverInfo.getIpPortServerName(), localDateTime);
            System.out.println("线程正在打印" + serverInfo.getIpPortServerName() + "线程日志，下次打印时间" + localDateTime.toString());
            jstackCount.put(serverInfo.getIpPortServerName(), jstackCount.get(serverInfo.getIpPortServerName()) + 1);
            flage = true;
        } else {
            System.out.println("线程正在打印" + serverInfo.getIpPortServerName() + " 下次打印时间" + nextTime.get(serverInfo.getIpPortServerName()).toString());
        }
        // Example with jstackTime 5: dumps 1 to 5 go through, and once the count exceeds 5 every
        // call is refused until 30 minutes after the window opened. The first call after that
        // resets the count to 1 and dumps even if the short interval has not passed.
        if (jstackCount.get(serverInfo.getIpPortServerName()) > 5) {
            if (now.compareTo(nextTime.get(serverInfo.getIpPortServerName() + "BigTime")) > 0) {
                jstackCount.put(serverInfo.getIpPortServerName(), 1);
                LocalDateTime minutes = now.plusMinutes(30);
                nextTime.put(serverInfo.getIpPortServerName() + "BigTime", minutes);
                flage = true;
            } else {
                flage = false;
                System.out.println("线程正在打印" + serverInfo.getIpPortServerName() + "线程日志，下次打印时间" + nextTime.get(serverInfo.getIpPortServerName() + "BigTime").toString());
            }
        }
        if (!flage) {
            return;
        }
        // If the server runs on the master monitor machine the dump is written locally; otherwise
        // the request is posted to the server's own machine.
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(serverInfo.getMachineInfo().getIp())) {

            // Before a new dump, older dumps in this server's jstack directory are archived.
            File dir = OPERATION_RULE.getJstackDirInDefaultPath(0, serverInfo.getServerName() + "-" + serverInfo.getServerport());

            if (dir.isDirectory()) {
                // logFilter returns only .log files older than one hour, so recent dumps are left
                // as they are.
                File[] logs = dir.listFiles(logFilter);
                if (logs != null && logs.length > 0) {
                    for (File log : logs) {
                        // The archive takes the dump's name with its last four characters (".log")
                        // replaced by ".zip", e.g. "a.log" becomes "a.zip", and the original file
                        // is then deleted.
                        ZipUtils.packEntry(log, new File(log.getParentFile(), (log.getName().subSequence(0, log.getName().length() - 4)) + ".zip"));
                        FileUtils.deleteQuietly(log);
                    }

                }
            }
            try {
                // Writes a dump for the stored PID and then records concurrency data from it; any
                // failure is only logged, so probing goes on.
                File jsFile = OPERATION_RULE.generateResinJstack((serverInfo.getPid()), serverInfo.getServerName(), serverInfo.getServerport());
                JVMStackCollectRule jvmStackCollectRule = new  JVMStackCollectRule();
                jvmStackCollectRule.caculateAndSaveConcurrentInfo(serverInfo.getId(),jsFile);
            } catch (Throwable t) {
                logger.info("平滑切换生成jstack文件异常：ip:{}服务名{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
            }
        } else {
            Map<String, Object> req = new HashMap<>();
            req.put("serverName", serverInfo.getServerName());
            // Remote request carrying only the service name; the two timeouts work out to
            // 6,000,000 and 60,000.
            String create_jstack = HttpClient.doPostSecurityByIp("CREATE_JSTACK", serverInfo.getMachineInfo().getIp(), req, 600000 * 10, 600000 / 10);
            logger.info("平滑切换打印线程日志{}", create_jstack);
        }
    }

    /**
     * Returns the interval between thread dumps in seconds, clamped to 5..30 with 5 as default:
     * "2" gives "5", "45" gives "30", "12" stays "12". A non-numeric value throws
     * NumberFormatException.
     */
    private String getJstackTime() {
        String jstackTime = SystemSetting.getProperty("jstackTime");
        if (StringUtils.isEmpty(jstackTime))
            jstackTime = "5";
        else if (Integer.parseInt(jstackTime) < 5)
            jstackTime = "5";
        else if (Integer.parseInt(jstackTime) > 30)
            jstackTime = "30";
        return jstackTime;
    }

    /**
     * Uses one quota slot for the service but never takes it below zero; it is synchronized
     * because probe tasks call it concurrently.
     */
    private synchronized void subServerNode(ServerInfo serverInfo){
        if(serverNode.get(serverInfo.getServerName())>0){
            serverNode.put(serverInfo.getServerName(),serverNode.get(serverInfo.getServerName())-1);
        }
    }

    /**
     * Returns true when the server must not be flagged: it is stopped (serverstatus 1), its app
     * state is missing, or the state is "1" or above 3. Each true result also uses a quota slot,
     * and a starting state additionally marks the instance in restartName. States 2 and 3, an
     * unknown reply type, or any exception give false.
     */
    private boolean serverStartingStatus(ServerInfo serverInfo) {

        try {
            // The PID stored here is what createJstak later uses for local dumps.
            ServerInfo status = ServerAction.getInstance().getStatus(serverInfo.getId());
            serverInfo.setPid(status.getPid());
            logger.info("平滑切换检测服务状态：ip:{}服务名{}状态{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(),status);
            //判断下线 不重启
            if(status.getServerstatus()==1){
                logger.info("平滑切换检测服务未启动：ip:{}服务名{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                subServerNode(serverInfo);
                return true;
            }
            HashMap<String, Object> requestMap = new HashMap<>();
            requestMap.put("serverId", serverInfo.getId());
            // The reply may be a Properties or a JSONObject; each is read the same way below, and
            // any other type falls through to false.
            Object resultDTO = ApplogService.init().getSettingForServerStarting(requestMap);

            logger.info("平滑切换检测服务：ip:{}服务名{}resultDTO:{}",  serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(),JSONObject.toJSONString(resultDTO));
             if(resultDTO instanceof Properties){
                Properties setting1 = (Properties)resultDTO;
                if (setting1 != null) {
                    // 获取参数
                    String property = setting1.getProperty("weaver.framework.stats.app.state");

                    if(StringUtils.isEmpty(property)){
                        logger.info("平滑切换检测未找到weaver.framework.stats.app.state：ip:{}服务名{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());

                        subServerNode(serverInfo);
                        return true;
                    }
                    // Example: "1" or "5" count as starting, "2" and "3" do not, and a non-numeric
                    // value throws, which the catch turns into false.
                    if("1".equals(property)||Integer.parseInt(property)>3){
                        logger.info("平滑切换检测服务启动中：ip:{}服务名{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                        LocalDateTime now = LocalDateTime.now();
                        // The restartName deadline is 120 minutes ahead in epoch seconds, during
                        // which getShouldDownServer skips this instance unless its health probe
                        // returns 200.
                        LocalDateTime after30Minutes = now.plus(120, ChronoUnit.MINUTES);
                        Long timestamp = after30Minutes.atZone(ZoneId.systemDefault()).toEpochSecond();
                        logger.info("shangxia filter：ip:{}serverName{}", serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                        subServerNode(serverInfo);
                        synchronized (restartName) {
                            restartName.put(serverInfo.getIpPortServer(),timestamp);
                        }
                        logger.info("平滑切换检测服务状态：ip:{}服务名{}Properties返回{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(),true);
                        return true;
                    }
                }
            }
             else if(resultDTO instanceof JSONObject){
                JSONObject setting1 = (JSONObject)resultDTO;
                if (setting1 != null) {
                    // 获取参数
                    String property = setting1.getString("weaver.framework.stats.app.state");

                    if(StringUtils.isEmpty(property)){
                        logger.info("平滑切换检测未找到weaver.framework.stats.app.state：ip:{}服务名{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());

                        subServerNode(serverInfo);
                        return true;
                    }
                    if("1".equals(property)||Integer.parseInt(property)>3){
                        logger.info("平滑切换检测服务启动中：ip:{}服务名{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                        LocalDateTime now = LocalDateTime.now();
                        LocalDateTime after30Minutes = now.plus(120, ChronoUnit.MINUTES);
                        Long timestamp = after30Minutes.atZone(ZoneId.systemDefault()).toEpochSecond();
                        logger.info("shangxia filter：ip:{}serverName{}", serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                        subServerNode(serverInfo);
                        synchronized (restartName) {
                            restartName.put(serverInfo.getIpPortServer(),timestamp);
                        }
                        logger.info("平滑切换检测服务状态：ip:{}服务名{}JSONObject返回{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(),true);
                        return true;
                    }
                }
            }


        } catch (Exception e) {
            // Any failure, including a failed status lookup, is logged and the method returns
            // false, so the server may still be flagged.
            logger.info("平滑切换检测异常：ip:{}服务名{}err{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(),e.getMessage());
            e.printStackTrace();
        }
        logger.info("平滑切换检测服务状态：ip:{}服务名{}返回{}", serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(),false);
        // Reached for states 2 and 3, a reply of an unknown type, or after an exception.
        return false;
    }
}
