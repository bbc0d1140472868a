/*
 * Exposes server operations and views for a monitoring console: start, stop, restart and custom
 * actions are forwarded to a bus rule, a system summary is assembled from platform config,
 * database info and Linux shell output, and paged server lists are built and enriched per role.
 * Shared state is the Spring beans looked up when the instance is built and three public static
 * status lists that getCurrentState merges. getServerList, getServerListByParm and addPermissions
 * read a LoginUser principal from the Spring Security context, so they need a thread with an
 * authenticated user. Two methods send filtered server statuses to an AI chat with a 30-second
 * wait, and another lists the jar files under a server's WEB-INF/lib, either from the local disk
 * or through a remote file call.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.bean.PermissionDTO;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.RobotServerAction;
import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.rule.bus.BusResponse;
import weaver.monitor.rule.common.ai.AIChat;
import weaver.monitor.rule.common.ai.constant.AIAppUniqueKey;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ImLevelDBServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImServerAction;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.IncludeServer;
import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.entity.MonitorUserRole;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoIm;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.vo.JarFileVO;
import weaver.monitor.rule.common.ui.vo.ServerLibraries;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.vo.output.SystemOutOptVO;

public class OperatorService extends InstallBaseService {
    /**
     * Beans are fetched through SpringContextUtil while the instance is being constructed, so the
     * Spring context must be ready before the first getInstance call creates the singleton.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    private Executor getServerLogListExecutor = SpringContextUtil.getBean("getServerLogListExecutor", Executor.class);

    private MonitorUserRoleMapper monitorUserRoleMapper = SpringContextUtil.getBean(MonitorUserRoleMapper.class);
    /**
     * This shared static instance is used only by getServerDetailById, to look up a server's
     * version and cluster data.
     */
    public static ToolUpgradeServices services = new ToolUpgradeServices();
    private UpMicroServerMapper upMicroServerMapper = new UpMicroServerMapper();
    /**
     * The per-record enrichment tasks in the list-page branch of getServerList run on this
     * executor.
     */
    private Executor serverExecutor = SpringContextUtil.getBean("serverExecutor", Executor.class);

    /**
     * addPermissions uses this mapper to turn a user's permission strings into menu names.
     */
    private MonitorMenuMapper monitorMenuMapper = SpringContextUtil
            .getBean("monitorMenuMapper", MonitorMenuMapper.class);
    /**
     * 查询emobile机器人状态的参数
     */
    private final Map<String, String> robotMobileStatusParam = new HashMap<String, String>() {{
        // Each of the six robot maps pairs an action with a plugin id. The double-brace
        // initializer makes each one an anonymous HashMap subclass that holds a reference to this
        // service instance.
        put("action", "status");
        put("pluginId", "monitor-robot-emobile");
    }};
    /**
     * 启动emobile机器人的参数
     */
    private final Map<String, String> robotMobileStartParam = new HashMap<String, String>() {{
        put("action", "start");
        put("pluginId", "monitor-robot-emobile");
    }};
    /**
     * 停止emobile机器人的参数
     */
    private final Map<String, String> robotMobileStopParam = new HashMap<String, String>() {{
        put("action", "stop");
        put("pluginId", "monitor-robot-emobile");
    }};

    /**
     * 查询Ebridge机器人状态的参数
     */
    private final Map<String, String> robotEbridgeStatusParam = new HashMap<String, String>() {{
        put("action", "status");
        put("pluginId", "monitor-robot-ebridge");
    }};
    /**
     * 启动Ebridge机器人的参数
     */
    private final Map<String, String> robotEbridgeStartParam = new HashMap<String, String>() {{
        put("action", "start");
        put("pluginId", "monitor-robot-ebridge");
    }};
    /**
     * 停止Ebridge机器人的参数
     */
    private final Map<String, String> robotEbridgeStopParam = new HashMap<String, String>() {{
        put("action", "stop");
        put("pluginId", "monitor-robot-ebridge");
    }};


    /**
     * 单例模式业务逻辑，直接通过该实例调取接口
     */
    private static class EclogyOperatorServiceHolder {
        /**
         * The holder idiom creates the singleton lazily on the first getInstance call, and JVM
         * class initialization makes that creation happen once even under concurrent first calls.
         */
        private static final OperatorService all_eclogy_operator_service = new OperatorService();
    }

    /**
     * 获取当前单例
     */
    public static OperatorService getInstance() {
        return OperatorService.EclogyOperatorServiceHolder.all_eclogy_operator_service;
    }

    /**
     * getCurrentState reads these three public mutable lists in a fixed order: ecology, emobile,
     * Ebridge.
     */
    public static List<BusResponse> ecologyStatus = new ArrayList<>();

    public static List<BusResponse> emobileStatus = new ArrayList<>();

    public static List<BusResponse> EbridgeStatus = new ArrayList<>();

    public static Map<String, Map<String, String>> robotList = new HashMap<String, Map<String, String>>();


    /**
     * The bus rule is resolved once per instance, so every resin start, stop, restart and custom
     * call made through this service uses the same rule object.
     */
    private BusExecutable busRule = RuleUtil.getHighPriorityBusRule();


    public Object customServerRealIp(Map<String, Object> requestParam) throws Exception {
        String ip = requestParam.get("ip") + "";
        String app = requestParam.get("app") + "";
        // The whole request map is handed to the bus rule's custom action, and its response is
        // returned unchanged.
        Object resp = busRule.custom(requestParam);
        return resp;
    }

    /**
     * 获取服务器状态
     *
     * @return ecologyStatus emobileStatus  EbridgeStatus
     */
    public List<BusResponse> getCurrentState() {
        // A new list is built on each call, so callers can modify the result without touching the
        // shared static lists. The order is every ecology entry, then emobile, then Ebridge.
        List<BusResponse> list = new ArrayList<>();
        list.addAll(ecologyStatus);
        list.addAll(emobileStatus);
        list.addAll(EbridgeStatus);
        return list;
    }


    public Object stopResinRealIp(Map<String, Object> requestParam) throws Exception {
        String ip = requestParam.get("ip") + "";
        String app = requestParam.get("app") + "";
        // Only the bus rule reads the request. The ip and app values read above do not change what
        // is sent.
        Object resp = busRule.stopResin(requestParam);
        return resp;
    }

    public Object operatorService(Map<String, Object> requestParam) throws Exception {
        // Concatenating with an empty string turns a missing operator into the text "null", which
        // matches no branch. For example, "restart" goes to restartResin, while "reboot" or a
        // missing key returns null.
        String operator = requestParam.get("operator") + "";
        if ("start".equals(operator)) {
            Object resp = busRule.startResin(requestParam);
            return resp;
        } else if ("stop".equals(operator)) {
            Object resp = busRule.stopResin(requestParam);
            return resp;
        } else if ("restart".equals(operator)) {
            Object resp = busRule.restartResin(requestParam);
            return resp;
        }
        return null;
    }

    public SystemOutOptVO getSystemOut() {
        String oaOnlineURL = getE10Addr();
        // The private address is the primary.domain entry read from the weaver.properties data id
        // in Nacos.
        String oaPrivateURL = NacosUtil.getSingleConfigByDataId("weaver.properties", "weaver.dataMap[primary.domain]");
        // Each value is cast directly from the map, so a missing key becomes null and flows into
        // the VO as null.
        Map<String, Object> e10DbInfo = DBUtil.getE10DbInfo();
        String dbType = (String) e10DbInfo.get("dbType");
        String dbMode = (String) e10DbInfo.get("dbMode");
        String deploy = (String) e10DbInfo.get("deploy");
        String monitorDbDeploy = (String) e10DbInfo.get("monitorDbDeploy");
        Boolean isUseMonitorDb = (Boolean) e10DbInfo.get("isUseMonitorDb");
        String mysqlIp = (String) e10DbInfo.get("mysqlIp");
        String mysqlPort = (String) e10DbInfo.get("mysqlPort");
        String mysqlInstallPath = (String) e10DbInfo.get("mysqlInstallPath");
        boolean mysql = JdbcTemplateUtil.DataBaseName.isMysql();
        // 非Tomcat即为信创中间件
        boolean tomcat = PlatformConfigHelper.isTomcat();
        String xcSys = null;
        String middleType = null;
        Boolean isXc = false;
        String configPath = null;
        // On a non-Tomcat middleware the label combines a fixed prefix with the detected
        // middleware type, and isXc becomes true. On Tomcat, isXc stays false.
        if (!tomcat) {
            String midType = PlatformConfigHelper.ServicesMidTypeEnum.getMidType();
            xcSys = "中间件信创" + midType;
            middleType = midType;
            isXc = true;
        } else {
            middleType = "Tomcat";
            xcSys = "非信创";
        }
        List<Map<String, Object>> e10ServerInfo = ServiceUtil.getE10ServerInfo("E10");
        if (!CollectionUtils.isEmpty(e10ServerInfo)) {
            // configPath is built as HTML. The first server gives "ip:A,路径：P", and each later one
            // is appended after "<br> ". The test checks the accumulator rather than the current
            // path, which is how the first entry is told apart from the rest.
            for (Map<String, Object> map : e10ServerInfo) {
                String configPath1 = (String) map.get("configPath");
                String ip = (String) map.get("ip");
                if (!StringUtils.isEmpty(configPath)) {
                    configPath = configPath + "<br> ip:" + ip + ",路径：" + configPath1;
                } else {
                    configPath = "ip:" + ip + ",路径：" + configPath1;
                }

            }
        } else {
            // An empty or null server list shows the placeholder "无" instead of an empty field.
            configPath = "无";
        }
        // linux系统信息获取
        String systemType = null;
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("cat");
        cmdParam.add("/etc/os-release");
        // The file is read through a shell call with a 60-second timeout, and its output lines are
        // joined with newlines.
        String input = UtilShell.getInstance().doLinuxShell(cmdParam, null, "", 60000L, "\n");
        // The pattern only matches KEY="value" pairs in double quotes, so an unquoted line such as
        // ID=x is skipped. The first PRETTY_NAME found wins, and if there is none, systemType
        // stays null.
        String regex = "(\\w+)=\"([^\"]*)\"";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key.equals("PRETTY_NAME")) {
                systemType = value;
                break;
            }
        }

        cmdParam = new ArrayList<>();
        cmdParam.add("uname");
        cmdParam.add("-a");
        // The raw uname -a output is passed to the VO unparsed, as systemInfo.
        String systemInfo = UtilShell.getInstance().doLinuxShell(cmdParam, null, "", 60000L, "\n");

        // isDocker and dbIsDocker both come from the same deploy field, and isLinuxXc copies isXc.
        // On Windows, aroundDocker is false without running the container check. monitorDbType is
        // "Mysql" when the monitor JDBC connection is MySQL and "H2" otherwise.
        SystemOutOptVO systemOutOptVO = SystemOutOptVO.builder()
                .oaOnlineURL(oaOnlineURL)
                .oaPrivateURL(oaPrivateURL)
                .isStandAlone(NacosService.isStandAlone())
                .isDocker("容器内部署".equals(deploy))
                .xcSys(xcSys)
                // 判断是否环绕部署环境
                .aroundDocker(SystemUtils.IS_OS_WINDOWS ? false : ServiceUtil.isAroundServerContainerEnv())
                .configPath(configPath)
                .middleType(middleType)
                .isXc(isXc)
                .systemType(systemType)
                .isLinuxXc(isXc)
                .systemInfo(systemInfo)
                .dbType(dbType)
                .dbN("内置数据库".equals(dbMode))
                .dbIsDocker("容器内部署".equals(deploy))
                .monitorDbType(mysql ? "Mysql" : "H2")
                .E10MonitorDBisStandAlone(isUseMonitorDb)
                .E10DBIp(mysqlIp)
                .E10DBPort(mysqlPort)
                .E10DBPath(mysqlInstallPath)
                .monitorIsDocker("容器内部署".equals(monitorDbDeploy))
                .build();
        return systemOutOptVO;
    }


    public HashMap<String, String> serverAIResult() {
        HashMap<String, String> map = new HashMap<>();
        String type = "ecology";
        // The robot's server list is refreshed first, so the page read next reflects its latest
        // scan.
        RobotServerAction.getInstance().getServerlist();
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("currentPage", 1);
        requestBody.put("pageSize", 20);
        // Passing false for both flags takes the home-page path of getServerList: the first 20
        // ecology servers, filtered by the current user's role, with permissions attached. This
        // means an authenticated user is required.
        Map<String, Object> serviceRs = (Map<String, Object>) getServerList(requestBody, type, false, false);
        Map<String, Object> data = (Map<String, Object>) serviceRs.get("data");
        List<ServerInfo> ecology = (List<ServerInfo>) data.get("ecology");
        Map<String, Integer> collect = ecology.stream()
                // 过滤掉 serverstatus=6 的数据和 serverstatus 为 null 的数据
                .filter(server -> server.getServerstatus() != null && server.getServerstatus() != 6)
                .collect(Collectors.toMap(ServerInfo::getServerName, ServerInfo::getServerstatus, (existing, replacement) -> existing));
        String jsonString = JSONObject.toJSONString(collect);
        LogUtil.writeLog("AIResult", "", "serverAIResult： " + jsonString);
        String result;
        try {
            // 异步执行 AI 调用
            CompletableFuture<String> aiFuture = CompletableFuture.supplyAsync(() -> {
                AIChat aiChat = new AIChat("", AIAppUniqueKey.SAAS_APPUNIQUEKEY_ERRUSER);
                return aiChat.chatSync(jsonString);
            });
            // 设置软超时时间为 30 秒
            result = aiFuture.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // 超时，记录日志并返回默认结果
            LogUtil.writeLog("AIResult", "", "AI调用超时，使用默认处理方案");
            map.put("state", "0");
            return map;
        } catch (InterruptedException | ExecutionException e) {
            // 其他异常，记录日志并返回默认结果
            LogUtil.writeLog("AIResult", "", "AI调用异常: " + e.getMessage());
            map.put("state", "0");
            return map;
        }
        // state is "1" only when at least one server passed the filter. With an empty map the AI
        // is still asked, but its answer is not returned.
        if (!collect.isEmpty()) {
            map.put("state", "1");
            map.put("message", result);
        } else {
            map.put("state", "0");
        }
        return map;
    }

    public HashMap<String, String> aroundAIResult() {
        HashMap<String, String> map = new HashMap<>();
        String type = "around_server";
        // The flow matches serverAIResult, except that it reads the around_server list. The local
        // variable named ecology holds that around_server list.
        RobotServerAction.getInstance().getServerlist();
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("currentPage", 1);
        requestBody.put("pageSize", 20);
        Map<String, Object> serviceRs = (Map<String, Object>) getServerList(requestBody, type, false, false);
        Map<String, Object> data = (Map<String, Object>) serviceRs.get("data");
        List<ServerInfo> ecology = (List<ServerInfo>) data.get("around_server");
        Map<String, Integer> collect = ecology.stream()
                // 过滤掉 serverstatus=6 的数据和 serverstatus 为 null 的数据
                .filter(server -> server.getServerstatus() != null && server.getServerstatus() != 6)
                .collect(Collectors.toMap(ServerInfo::getServerName, ServerInfo::getServerstatus, (existing, replacement) -> existing));
        String jsonString = JSONObject.toJSONString(collect);
        LogUtil.writeLog("AIResult", "", "aroundAIResult： " + jsonString);
        String result;
        try {
            // 异步执行 AI 调用
            CompletableFuture<String> aiFuture = CompletableFuture.supplyAsync(() -> {
                AIChat aiChat = new AIChat("", AIAppUniqueKey.SAAS_APPUNIQUEKEY_ERRUSER);
                return aiChat.chatSync(jsonString);
            });
            // 设置软超时时间为 30 秒
            result = aiFuture.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // 超时，记录日志并返回默认结果
            LogUtil.writeLog("AIResult", "", "AI调用超时，使用默认处理方案");
            map.put("state", "0");
            return map;
        } catch (InterruptedException | ExecutionException e) {
            // 其他异常，记录日志并返回默认结果
            LogUtil.writeLog("AIResult", "", "AI调用异常: " + e.getMessage());
            map.put("state", "0");
            return map;
        }
        if (!collect.isEmpty()) {
            map.put("state", "1");
            map.put("message", result);
        } else {
            map.put("state", "0");
        }
        return map;
    }


    public static String upgradeAIResult(String input) {
        // The call is synchronous and has no timeout, so the caller blocks until chatSync returns.
        // The reply is logged and then returned as is.
        AIChat aiChat1 = new AIChat("", AIAppUniqueKey.SAAS_APPUNIQUEKEY_ERRUSER);
        String s = aiChat1.chatSync(input);
        LogUtil.writeLog("AIResult", "", "upgradeAIResult： " + s);
        return s;
    }


    public Object getServerList(Map<String, Object> requestParam, String type, Boolean isServerInfo, Boolean dashboard) {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        // The parameters are cast straight from the request map. pageSize defaults to 10,
        // currentPage to 1 and cold to 0, while serverStatus, attach and serverId may stay null
        // and are passed on as null.
        Integer rows = (Integer) requestParam.get("pageSize");
        Integer page = (Integer) requestParam.get("currentPage");
        Integer serverStatus = (Integer) requestParam.get("serverStatus");
        String searchInput = (String) requestParam.get("searchInput");
        Integer cold = (Integer) requestParam.get("cold");
        Integer attach = (Integer) requestParam.get("attach");
        String serverId = (String) requestParam.get("serverId");
        if (cold == null) {
            cold = 0;
        }
        List<String> keywords = new ArrayList<>();
        if (rows == null) {
            rows = 10;
        }
        if (page == null) {
            page = 1;
        }
        if (StringUtils.isNotEmpty(searchInput)) {
            try {
                // Splitting on a single whitespace character keeps empty tokens. For example,
                // "nacos  redis" with two spaces gives ["nacos", "", "redis"], and those tokens go
                // to the query as they are.
                keywords = new ArrayList<>(Arrays.asList(searchInput.split("\\s")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Page<ServerInfo> serverInfoPage = new Page<>(page, rows);
        // 根据角色去筛选
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The principal is cast even when dashboard is true, so a LoginUser must be present either
        // way. On the dashboard, the role of user id 1 is used instead of the caller's role.
        LoginUser loginUser = (LoginUser) authentication.getPrincipal();
        QueryWrapper<MonitorUserRole> query = new QueryWrapper<>();
        if (dashboard) {
            query.eq("user_id", 1);
        } else {
            query.eq("user_id", loginUser.getUser().getId());
        }
        MonitorUserRole monitorUserRole = monitorUserRoleMapper.selectOne(query);
        // The user is expected to have a role row, and its role id limits which servers the paged
        // query returns.
        IPage<ServerInfo> serverInfoIPage = serverInfoManager.getByTypeAndKeywordAndStatusForPage(serverInfoPage, type, serverStatus, keywords, cold, attach, monitorUserRole.getRoleId(), serverId);
        Map<String, Object> data = new HashMap<>();
        List<ServerInfo> serverInfoList = serverInfoIPage.getRecords();
        // The list page (isServerInfo true) enriches each record in detail. The home page only
        // sets default attach values and attaches permissions.
        if (isServerInfo) {
            // list页面

            if ("around_server".equals(type) || "E10_ELK".equals(type)) {
                // 非容器部署 直接获取端口
                for (ServerInfo record : serverInfoList) {
                    // Each service gets its console address and account. nacos uses ip:port/nacos
                    // with a "nacos/" account, rabbitmq uses the fixed port 15672 with an "admin/"
                    // account, and kibana and elasticsearch use ip:port with the password alone.
                    if (("nacos").equals(record.getServerName())) {
                        record.setServerForUrl(record.getMachineInfo().getIp() + ":" + record.getServerport() + "/nacos");
                        record.setPassword("nacos/" + getPassWordByType(record.getServerName()));
                    } else if ("rabbitmq".equals(record.getServerName())) {
                        record.setServerForUrl(record.getMachineInfo().getIp() + ":" + "15672");
                        record.setPassword("admin/" + getPassWordByType(record.getServerName()));
                    } else if ("kibana".equals(record.getServerName()) || "elasticsearch".equals(record.getServerName())) {
                        record.setServerForUrl(record.getMachineInfo().getIp() + ":" + record.getServerport());
                        record.setPassword(getPassWordByType(record.getServerName()));
                    }
                    record.setColony(false);
                }
                // 重构分组id 包括 集群id  重点关注分组中为同Name的数据
                Map<String, List<ServerInfo>> stringListMap = serverInfoList.parallelStream().collect(Collectors.groupingBy(ServerInfo::getServerName));
                stringListMap.forEach((x, y) -> {
                    if (y.size() > 1) {
                        // 集群也是用的组id  相当于removeIf了
                        serverInfoList.removeIf(z -> z.getServerName().equals(x));
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.setId(UUID.randomUUID().toString());
                        serverInfo.setServerName(x);
                        serverInfo.setColonyServer(y);
                        serverInfo.setServerForUrl(y.get(0).getServerForUrl());
                        serverInfo.setPassword(y.get(0).getPassword());
                        serverInfo.setColony(true);
                        serverInfoList.add(serverInfo);
                    }
                });
            } else {
                List<CompletableFuture<Object>> completableFutureArrayList = new ArrayList<>();
                for (ServerInfo record : serverInfoList) {
                    // One task is started per record. Each task re-reads the server by id and
                    // loads every UpMicroServer row, keeping the first row for each name, so that
                    // it can set dataId.
                    CompletableFuture<Object> completableFuture = CompletableFuture.supplyAsync(() -> {
                        ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(record.getId()).get(0);
                        List<UpMicroServer> upMicroServers = upMicroServerMapper.queryAll();
                        Map<String, UpMicroServer> collect = upMicroServers.stream().collect(Collectors.toMap(
                                x -> x.getServerName(), account -> account, (existing, duplicate) -> existing));
                        UpMicroServer upMicroServer = collect.get(serverInfo.getServerName());
                        if (upMicroServer != null) {
                            record.setDataId(upMicroServer.getDataId());
                        }
                        // 设置中间件类型
                        if (PlatformConfigHelper.isServicesTomcat()) {
                            record.setMidName("Tomcat");
                        } else if (PlatformConfigHelper.isServicesTongWeb()) {
                            record.setMidName("东方通");
                        } else if (PlatformConfigHelper.isServicesBes()) {
                            record.setMidName("宝兰德");
                        } else if (PlatformConfigHelper.isServicesAasV10()) {
                            record.setMidName("金蝶V10");
                        }
                        List<Map<String, String>> valueByServer = ConfigManageService.getInstance().getValueByServer(record.getId());
                        for (Map<String, String> config : valueByServer) {
                            // Recognised config names are xmx, xms, port, dbUrl and dbUser. A port
                            // value is parsed into "ip:port" through AppDbUtils; if parsing
                            // throws, dbPort is simply left unset.
                            if ("xmx".equals(config.get("configName"))) {
                                record.setXmx(config.get("value"));
                            } else if ("xms".equals(config.get("configName"))) {
                                record.setXms(config.get("value"));
                            } else if ("port".equals(config.get("configName"))) {
                                try {
                                    String ip = AppDbUtils.getDbIp(config.get("value"), "mysql");
                                    int dbPort = AppDbUtils.getDbPort(config.get("value"), AppDbUtils.getDbIp(config.get("value"), "mysql"));
                                    record.setDbPort(ip + ":" + dbPort);
                                } catch (Exception e) {
                                }
                            } else if ("dbUrl".equals(config.get("configName"))) {
                                record.setDbUrl(config.get("value"));
                            } else if ("dbUser".equals(config.get("configName"))) {
                                record.setDbUser(config.get("value"));
                            }
                        }

                        // A server name that is not in SERVER_MAP falls back to using the server
                        // name as both the module name and the description.
                        ServerRelation serverRelation = InstallConstant.SERVER_MAP.get(serverInfo.getServerName());
                        if (serverRelation == null) {
                            serverRelation = new ServerRelation();
                            serverRelation.setModuleName(serverInfo.getServerName());
                            serverRelation.setChineseName(serverInfo.getServerName());
                        }
                        record.setModuleName(serverRelation.getModuleName());
                        record.setServerDesc(serverRelation.getChineseName());
                        return null;
                    }, serverExecutor);
                    completableFutureArrayList.add(completableFuture);
                }
                // join waits for every task to finish; the tasks return null, so the collected
                // list is empty. If any task throws, join rethrows it as a CompletionException out
                // of getServerList.
                completableFutureArrayList.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());
            }
        } else {
            // 首页
            for (ServerInfo record : serverInfoList) {
                // On the home page a null attach becomes 0. E10_ELK servers count as around
                // servers when their permissions are attached.
                if (record.getAttach() == null) {
                    record.setAttach(0);
                }

            }
            if ("around_server".equals(type) || "E10_ELK".equals(type)) {
                addPermissions(serverInfoList, "around");
            } else {
                addPermissions(serverInfoList, "server");
            }
        }
        // 容器下隐藏前端
        if (ServiceUtil.isAroundServerContainerEnv()) {
            // In an around-server container environment, the front end is hidden only when it is
            // docker-deployed. On Windows, the next check hides it in every case.
            serverInfoList.removeIf(serverInfo -> serverInfo.getServerName().equals("e10-front") && ServiceUtil.isDockerDeploy(serverInfo.getServerName()));
        }
        // windows下隐藏前端
        if (SystemUtils.IS_OS_WINDOWS) {
            serverInfoList.removeIf(serverInfo -> serverInfo.getServerName().equals("e10-front"));
        }

        // 隐藏已安装包
        if (SystemSetting.getProperty("hideHadInstall", "1").equals("1")) {
            // hideHadInstall defaults to "1". When it is on, any server for which
            // isServerHadInstallInContainerDeploy is true is removed, except the front end.
            serverInfoList.removeIf(serverInfo -> isServerHadInstallInContainerDeploy(serverInfo.getServerName()) && !serverInfo.getServerName().equals("e10-front"));
        }

        // Every remaining record gets its merged-module include list here. For weaver-im, the loop
        // below replaces that list with the IM child servers.
        serverInfoList.forEach(serverInfo -> {
            serverInfo.setIncludeServers(MergeModuleManager.getInstance()
                    .queryRealServiceIncludeInfoByServerName(serverInfo.getServerName()));
        });
        // Any exception in this block is logged, and the list keeps whatever enrichment was done
        // before the failure. The log text mentions only IM.
        try {
            List<String> notContainerDeploys = new ArrayList<>();
            // 若是新容器部署则获取子服务镜像
            Map<String, String> images = new HashMap<>();
            List<BaseTools.DeploymentInfo> deploymentInfos = new ArrayList<>();
            List<BaseTools.StatefulsetsInfo> statefulsetsInfos = new ArrayList<>();
            if (ContainerUtil.isNewContainerDeploy()) {
                // Pod images, deployments and statefulsets are fetched once before the loop, each
                // with a 10-second timeout, rather than once per server.
                images = K8s.K8S_COMMON_TOOLS.getPodImageMap(10000L);

                deploymentInfos = K8s.K8S_COMMON_TOOLS.getDeploymentInfos(10000L);
                statefulsetsInfos = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfos(10000L);
            }
            for (ServerInfo serverInfo : serverInfoList) {
                // For k8s-deployed servers the machine's ip field is overwritten with the server
                // name, which changes the shared MachineInfo object in place. The port comes from
                // kubectl, and the image is looked up by machine name.
                if (ContainerUtil.isNewContainerDeploy() && ServiceUtil.isK8sDeploy(serverInfo.getServerName())) {
                    MachineInfo machineInfo = serverInfo.getMachineInfo();
                    machineInfo.setIp(serverInfo.getServerName());
                    serverInfo.setMachineInfo(machineInfo);
                    serverInfo.setServerport(KubectlTools.getPort(serverInfo.getServerName()));
                    serverInfo.setImage(images.get(machineInfo.getMachineName()) == null ? "未查询到镜像" : images.get(machineInfo.getMachineName()));
                    serverInfo.setContainerStatus("检查中");
                    if (!dashboard) {
                        // Outside the dashboard, a k8s server with no pod image is recorded here,
                        // so it can be hidden after the loop.
                        if (!images.containsKey(machineInfo.getMachineName())) {
                            notContainerDeploys.add(serverInfo.getId());
                        }
                    }
                }
                // On the dashboard under a new container deployment, the IM and leveldb enrichment
                // below is skipped for every server.
                if (ContainerUtil.isNewContainerDeploy() && dashboard) continue;
                if (serverInfo.getServerName().equals("weaver-im")) {
                    try {
                        // IM child servers replace the include list. Only each child's server name
                        // is carried over.
                        List<ServerInfoIm> imServers = ImServerAction.getInstance().getImServers(serverInfo.getMachineInfo().getId(), serverInfo.getServerDir());
                        serverInfo.setIncludeServers(imServers.stream().map(serverInfoIm -> {
                            return IncludeServer.builder().serverName(serverInfoIm.getServerName()).build();
                        }).collect(Collectors.toList()));
                    } catch (ImServerAction.ImPropException e) {
                        logger.error(e.getMessage(), e);
                        // Status 8 together with the exception message marks a weaver-im whose IM
                        // properties could not be read. The record stays in the list.
                        serverInfo.setServerstatus(8);
                        serverInfo.setCheckMessage(e.getMessage());
                    }
                } else if (serverInfo.getServerName().equals("weaver-im-leveldb") && ImLevelDBServerAction.isMasterSalveDeploy()) {
                    // The master or slave order label is translated to 主 or 从. hasLeveldbNodes is
                    // 1 when the server has any leveldb nodes and 0 when it has none.
                    serverInfo.setLeveldbOrder(ImLevelDBServerAction.getInstance().getMachineOrderByServer(serverInfo.getId()).replace("master", "主").replace("slave", "从"));
                    serverInfo.setHasLeveldbNodes(CollectionUtils.isEmpty(ImLevelDBServerAction.getInstance().getLeveldbServersByServerId(serverInfo.getId())) ? 0 : 1);
                }
            }
            //容器下隐藏标准服务列表
            if (ContainerUtil.isNewContainerDeploy() && SystemSetting.getProperty("ContainerHideNormalServer", "1").equals("1")) {
                // ContainerHideNormalServer defaults to "1". When it is on, the servers recorded
                // above as having no pod image are removed.
                serverInfoList.removeIf(serverInfo -> notContainerDeploys.contains(serverInfo.getId()));
            }
        } catch (Exception e) {
            logger.error("查询im子服务列表失败", e);
        }

        data.put(type, serverInfoList);
        Map<String, Object> rs = new HashMap<>();
        // code is the total row count from the paged query, while serverInfoSize counts the
        // records after removals and merges. For example, a total of 25 with a page of 10 and one
        // front end hidden gives code 25 and serverInfoSize 9.
        rs.put("code", serverInfoIPage.getTotal());
        rs.put("serverInfoSize", serverInfoList.size());
        rs.put("data", data);
        return rs;
    }


    public ServerInfo getServerDetailById(String serverId) {
        // The id must exist: get(0) on an empty result throws before any enrichment happens.
        ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        // The version list is matched to the server by serverName, and the first match wins. When
        // assemblageFlag is "1", the matched assemblage members become colonyServer; otherwise
        // only updateTime is copied.
        JSONObject jsonObject = services.fuzzyServerVersion("1000", "1", "");
        List<JSONObject> data = (List<JSONObject>) jsonObject.get("data");
        if (data != null && data.size() > 0) {
            List<JSONObject> findone = data.stream().filter(jsonObject1 -> jsonObject1.getString("serverName").equals(serverInfo.getServerName())).collect(Collectors.toList());
            if (findone.size() > 0) {
                serverInfo.setVersion(findone.get(0).getString("version"));
                serverInfo.setAssemblageFlag(findone.get(0).getString("assemblageFlag"));
                if ("1".equals(serverInfo.getAssemblageFlag())) {
                    serverInfo.setColonyServer(findone.get(0).getObject("assemblageData", List.class));
                } else {
                    serverInfo.setUpdateTime(findone.get(0).getString("updateTime"));
                }
            }

        }
        if (("nacos").equals(serverInfo.getServerName())) {
            serverInfo.setServerForUrl(serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + "/nacos");
            serverInfo.setPassword("nacos/" + getPassWordByType(serverInfo.getServerName()));
        } else if ("rabbitmq".equals(serverInfo.getServerName())) {
            serverInfo.setServerForUrl(serverInfo.getMachineInfo().getIp() + ":" + "15672");
            serverInfo.setPassword("admin/" + getPassWordByType(serverInfo.getServerName()));
        } else if ("kibana".equals(serverInfo.getServerName()) || "elasticsearch".equals(serverInfo.getServerName())) {
            serverInfo.setServerForUrl(serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());
            serverInfo.setPassword(getPassWordByType(serverInfo.getServerName()));
        }
        serverInfo.setColony(false);
        // 设置中间件类型
        if (PlatformConfigHelper.isServicesTomcat()) {
            serverInfo.setMidName("Tomcat");
        } else if (PlatformConfigHelper.isServicesTongWeb()) {
            serverInfo.setMidName("东方通");
        } else if (PlatformConfigHelper.isServicesBes()) {
            serverInfo.setMidName("宝兰德");
        } else if (PlatformConfigHelper.isServicesAasV10()) {
            serverInfo.setMidName("金蝶V10");
        }
        List<Map<String, String>> valueByServer = ConfigManageService.getInstance().getValueByServer(serverInfo.getId());
        for (Map<String, String> config : valueByServer) {
            if ("xmx".equals(config.get("configName"))) {
                serverInfo.setXmx(config.get("value"));
            } else if ("xms".equals(config.get("configName"))) {
                serverInfo.setXms(config.get("value"));
            } else if ("port".equals(config.get("configName"))) {
                try {
                    String ip = AppDbUtils.getDbIp(config.get("value"), "mysql");
                    int dbPort = AppDbUtils.getDbPort(config.get("value"), AppDbUtils.getDbIp(config.get("value"), "mysql"));
                    serverInfo.setDbPort(ip + ":" + dbPort);
                } catch (Exception e) {
                }
            } else if ("dbUrl".equals(config.get("configName"))) {
                serverInfo.setDbUrl(config.get("value"));
            } else if ("dbUser".equals(config.get("configName"))) {
                serverInfo.setDbUser(config.get("value"));
            }
        }
        ServerRelation serverRelation = InstallConstant.SERVER_MAP.get(serverInfo.getServerName());
        // Unlike getServerList, an unknown name here leaves the module name and description null
        // rather than falling back to the server name.
        if (serverRelation == null) {
            serverRelation = new ServerRelation();
        }
        serverInfo.setModuleName(serverRelation.getModuleName());
        serverInfo.setServerDesc(serverRelation.getChineseName());
        // jdbc url
        // 获取服务数据库连接
        Map<String, String> rq = new HashMap<>();
        rq.put("serverId", serverInfo.getId());
        String url = null;
        String dbUser = null;
        try {
            Map<String, String> db = UpDBUtils.getNacosDbConfig(rq);
            url = db.get("url");
            dbUser = db.get("username");

        } catch (Exception e) {
            logger.error("服务数据库url读取异常", e);
        }
        serverInfo.setDbUrl(url == null ? "" : url);
        serverInfo.setDbUser(dbUser == null ? "" : dbUser);
        return serverInfo;
    }

    public List<ServerLibraries> getServerLibrariesById(String serverId) {
        List<ServerLibraries> rs = new ArrayList<>();
        ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        // An empty list is returned for any server that is not E10_MICRO, and also for
        // weaver-gateway, weaver-open-gateway, weaver-im-leveldb, weaver-im, weaver-serverless and
        // ecode-ide.
        if ((!serverInfo.getServertype().equals("E10_MICRO") || serverInfo.getServerName().equals("weaver-gateway")) ||
                (serverInfo.getServerName().equals("weaver-open-gateway") ||
                        (serverInfo.getServerName().equals("weaver-im-leveldb")) ||
                        (serverInfo.getServerName().equals("weaver-im") ||
                        ("weaver-serverless".equals(serverInfo.getServerName())) || ("ecode-ide".equals(serverInfo.getServerName()))))) {
            return rs;
        }
        else {
            // Without a scanned root directory there is no lib path to read, so the method logs
            // and returns the empty list.
            if(StringUtils.isBlank(serverInfo.getRootdir())) {
                logger.error("未扫描到代码路径");
                return rs;
            }

            try {
                String libPath = new File(serverInfo.getRootdir(), "WEB-INF/lib").getAbsolutePath();
                // On the master monitor machine the directory is listed directly. If it is missing
                // or not a directory, File.list returns null, requireNonNull throws, and the catch
                // below logs the error and returns an empty list.
                if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    rs.add(ServerLibraries.builder()
                            .libPath(libPath)
                            .libFiles(Arrays.stream(Objects.requireNonNull(new File(libPath).list()))
                                    .map(lib -> {
                                        final File libFile = new File(libPath, lib);
                                        return JarFileVO.builder()
                                                .jarName(lib)
                                                .fileSize(FileUtils.byteCountToDisplaySize(libFile.length()))
                                                .lastModifyTime(DateUtil.formatDateTime(new Date(libFile.lastModified())))
                                                .build();
                                    })
                                    .collect(Collectors.toList()))
                            .build());
                } else {
                    rs.add(ServerLibraries.builder()
                            .libPath(libPath)
                            .libFiles(RemoteFileUtil.fileDetailList(libPath, serverInfo.getMachineInfo().getId()).stream()
                                    .map(lib -> {
                                        return JarFileVO.builder()
                                                .jarName(lib.get("fileName"))
                                                .fileSize(FileUtils.byteCountToDisplaySize(Long.parseLong(String.valueOf((Object) lib.get("fileSize")))))
                                                .lastModifyTime(DateUtil.formatDateTime(new Date(Long.parseLong(String.valueOf((Object) lib.get("lastModifyTime"))))))
                                                .build();
                                    })
                                    .collect(Collectors.toList()))
                            .build());
                }


            } catch (Exception e) {
                logger.error("getServerLibrariesById error", e);
            }
            return rs;
        }

    }

    private void addPermissions(List<ServerInfo> serverInfoList, String permissionType) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        LoginUser loginUser = (LoginUser) authentication.getPrincipal();
        List<String> principal = loginUser.getPermissions();
        // Only permission strings that contain "maintain:<type>:" are kept. If the user has none,
        // or no menu row matches them, the records keep their existing permissions.
        List<String> collect1 = principal.stream().filter(x -> x.contains("maintain:" + permissionType + ":")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect1)) return;
        QueryWrapper<MonitorMenu> query = new QueryWrapper<>();
        query.in("perms", collect1);
        List<MonitorMenu> menu = monitorMenuMapper.selectList(query);
        if (CollectionUtils.isEmpty(menu)) return;
        for (ServerInfo serverInfo : serverInfoList) {
            List<PermissionDTO> result = new ArrayList<>();
            for (MonitorMenu monitorMenu : menu) {
                // Every server gets the same menu-based entries, each carrying the last colon
                // segment. For example, the perms "maintain:server:restart" gives the permission
                // "restart".
                result.add(PermissionDTO.builder().permissionName(monitorMenu.getMenuName())
                        .permission(monitorMenu.getPerms().split(":")[monitorMenu.getPerms().split(":").length - 1]).build());
            }
            serverInfo.setPermissions(result);
        }
    }

    // 获取按":"分割后的第三段权限标识
    public static String getSubString(String str) {
        // 使用split方法按冒号分割字符串
        String[] splitArr = str.split(":");
        // For example, "a:b:c:d" gives "c", and "a:b" gives "".
        if (splitArr.length >= 3) {
            // 返回数组中第三个元素（索引为2）
            return splitArr[2];
        } else {
            // 如果分割后的数组长度不足，返回空字符串
            return "";
        }
    }

    public Object getAllServerList(Map<String, Object> requestParam) {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        String includeInstall = (String) requestParam.get("includeInstall");
        // With includeInstall set to "1", the resource center page is converted map by map into
        // ServerInfo objects, with code set to its total size. If the page is null, the method
        // returns null instead of a result map.
        if (includeInstall != null && "1".equals(includeInstall)) {
            PageInfo<Object> pageInfo = (PageInfo<Object>) new ResourceCenterService().moreServer(requestParam);
            if (pageInfo != null) {
                List<Object> serverInfos = new ArrayList<>();
                for (Object obj : pageInfo.getContent()) {
                    Map<String, Object> serverMachine = (Map<String, Object>) obj;
                    ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).makeServerMachineToServerInfo(serverMachine);
                    serverInfos.add(serverInfo);
                }
                Map<String, Object> rs = new HashMap<>();
                rs.put("code", pageInfo.getTotalSize());
                rs.put("data", serverInfos);
                return rs;
            }
            return null;
        } else {
            Integer rows = (Integer) requestParam.get("pageSize");
            Integer page = (Integer) requestParam.get("currentPage");
            Integer serverStatus = (Integer) requestParam.get("serverStatus");
            String searchInput = (String) requestParam.get("searchInput");
            List<String> keywords = new ArrayList<>();
            if (rows == null) {
                rows = 10;
            }
            if (page == null) {
                page = 1;
            }
            if (StringUtils.isNotEmpty(searchInput)) {
                try {
                    keywords = new ArrayList<>(Arrays.asList(searchInput.split("\\s")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Page<ServerInfo> serverInfoPage = new Page<>(page, rows);
            // This branch filters by keywords and status only, with no role filter, so every user
            // sees the same page.
            IPage<ServerInfo> serverInfoIPage = serverInfoManager.getByKeywordAndStatusForPage(serverInfoPage, serverStatus, keywords);
            List<ServerInfo> serverInfos = serverInfoIPage.getRecords();
            // A docker-deployed front end is dropped from the page, while code still reports the
            // query's total. This needs the page's record list to be mutable.
            serverInfos.removeIf(server -> server.getServerName().equals("e10-front") && ServiceUtil.isDockerDeploy(server.getServerName()));
            Map<String, Object> rs = new HashMap<>();
            rs.put("code", serverInfoIPage.getTotal());
            rs.put("data", serverInfos);
            return rs;
        }

    }

    // 按类型查询当前用户角色可见的服务器分页记录
    public List<ServerInfo> getServerListByParm(Map<String, Object> requestParam, String type) {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        Integer rows = (Integer) requestParam.get("pageSize");
        Integer page = (Integer) requestParam.get("currentPage");
        Integer serverStatus = (Integer) requestParam.get("serverStatus");
        String searchInput = (String) requestParam.get("searchInput");
        List<String> keywords = new ArrayList<>();
        if (rows == null) {
            rows = 10;
        }
        if (page == null) {
            page = 1;
        }
        if (StringUtils.isNotEmpty(searchInput)) {
            try {
                keywords = new ArrayList<>(Arrays.asList(searchInput.split("\\s")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Page<ServerInfo> serverInfoPage = new Page<>(page, rows);
        // 根据角色去筛选
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        LoginUser loginUser = (LoginUser) authentication.getPrincipal();
        QueryWrapper<MonitorUserRole> query = new QueryWrapper<>();
        query.eq("user_id", loginUser.getUser().getId());
        MonitorUserRole monitorUserRole = monitorUserRoleMapper.selectOne(query);
        // cold is fixed at 0, and attach and serverId are null. Unlike getServerList, the raw
        // records are returned without enrichment, hiding rules or merging.
        IPage<ServerInfo> serverInfoIPage = serverInfoManager.getByTypeAndKeywordAndStatusForPage(serverInfoPage, type, serverStatus, keywords, 0, null, monitorUserRole.getRoleId(), null);
        return serverInfoIPage.getRecords();
    }

}
