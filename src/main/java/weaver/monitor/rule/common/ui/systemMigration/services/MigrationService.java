/*
 * Runs the full-system migration flow of an operations platform. It builds an in-memory plan that
 * places each migrated service on a machine and port, drives the packaging step, checks the
 * environment before a migration, and rewrites database addresses in service configuration. The
 * plan lives in static fields shared by every instance: insertDistributionData fills
 * serverMessageMap and distributeEntities from migration_server_message, and getAvaiablePort
 * reserves ports in usedPortSet. Binding calls such as bind_machine and migration_bind_machine
 * only find source ports and paths after that load, and clearMemoryData resets all three.
 * replaceDBMsgByCurl chains validation, an optional connection test, backup, rewrite, push and the
 * connection_db update, stopping at the first step that does not return "success".
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.DBUtilUpgrade;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

//全系统迁移相关的服务方法
public class MigrationService {

    /**
     * Shared packaging context. packMigrationZipStart stores "targetPage" here, and
     * createInstallTaskId replaces the whole map with one holding only "taskId". null means no
     * packaging is in progress; checkExistMigrationTask and restorePackPrcocess both read the
     * targetPage entry.
     */
    public static Map<String,String > migrationMap = null;
    /**
     * Set to 1 when packaging starts and back to 0 by clearPackMemoryData. A non-zero value
     * together with a stored targetPage is what checkExistMigrationTask reports as a running pack.
     */
    public static int  pack_Step =0;
    public static int migration_Step=0;

    /**
     * Guards against starting a second non-restore pack. It is set to true just before
     * ZipFolderService runs and is cleared in clearPackMemoryData. It is volatile so a change made
     * on one request thread is visible to the others.
     */
    private static volatile boolean packFlag = false;

    //每台服务器需预留的空闲内存(MB)
    public static final int freeMemLimit = 2048;

    /**
     * 构造结果响应
     * @param status
     */
    protected JsonResponse finished(boolean status) {
        // Success maps to code 0 and failure to code -2. No payload is attached, so callers only
        // learn the outcome.
        JsonResponse jsonResp = new JsonResponse();
        if (status) {
            jsonResp.setCode(0);
        } else {
            jsonResp.setCode(-2);
        }
        jsonResp.setData(null);
        jsonResp.setSuccess(status);
        return jsonResp;
    }

    /**
     * Always a failed response with code -2 that carries the given object, usually a user-facing
     * message such as the "select a server" text, as its data.
     */
    protected JsonResponse failedMigration(Object data){
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(false);
        jsonResp.setData(data);
        jsonResp.setCode(-2);
        return jsonResp;
    }


    /**
     * 为服务分配机器
     * @param requesBody
     * @return
     */
    public Object bind_machine(Map<String, Object> requesBody){
        // Each serverList entry carries serverName, count and split, and machineIds lists the
        // candidate machines. A name shaped like "ip$name", as built by migrationBindMachineList,
        // is cut to the part after the first "$" before it is used.
        List<Map> serverList = (List) requesBody.get("serverList");
        List<String> machineList = (List) requesBody.get("machineIds");
        if (machineList == null || machineList.size() == 0) {
            return failedMigration("请选择服务器");
        }
        Integer totalServers = 0;
        String taskId = (String) requesBody.get("taskId");
        List<String> serverNameList = new ArrayList<>();
        for (Map map: serverList) {
            Integer count = (Integer) map.get("count");
            totalServers += count;
            Integer split = (Integer) map.get("split");
            String serverName = (String) map.get("serverName");
            if(serverName.contains("$")){
                serverName  = serverName.split("\\$")[1];
            }
            // Earlier micro-server records for this task and name are removed first, so repeated
            // binding for the same service does not pile up rows.
            MicroServerManager.getInstance().deleteByServerNameAndTid(taskId,serverName);
            // split == 0 keeps all instances together. For name "a" with count 3, this adds one
            // entry "a,a,a", which is later placed on a single machine. Any other split value adds
            // three separate "a" entries, and each entry takes the next machine in turn.
            if (split != null && split == 0) {
                String[] serverNames = new String[count];
                for (int i=0;i<count;i++) {
                    serverNames[i]=serverName;
                }
                serverNameList.add(String.join(",", serverNames));
            } else {
                for (int i=0;i<count;i++) {
                    serverNameList.add(serverName);
                }
            }
        }
        //To Check Mem
        //总共分配的内存
        long machineFreeMem = LinuxOP.getMachineFreeMem(machineList,taskId);
        //总共所需要的内存
        long serverNeedMem = 1024* serverNameList.size();

        // The fallback estimate of 1024 MB counts one unit per serverNameList entry, so a joined
        // "a,a,a" entry counts once. If LinuxOP cannot size the services, the fallback stays and
        // the memory check still runs with it.
        try {
            serverNeedMem = LinuxOP.getServerNeedMem(serverNameList,taskId);
        }catch (Exception e){
            //容错处理，内存信息可在部署页面手动填入
            e.printStackTrace();
            SystemMigrationLogger.info("获取服务所需总内存异常:"+e.toString());
        }

        //总共预留空闲内存
        long reserveFreeMem = freeMemLimit*machineList.size();

        //如果待分配的总内存不足，需要重新分配
        //机器总分配内存machineFreeMem减服务总需求serverNeedMem小于机器总预留内存 reserveFreeMem
        String checkMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH,"checkMem");
        // Rejects the plan when free memory minus needed memory is below 2048 MB per chosen
        // machine. Example: 2 machines with 10240 MB free in total and 7168 MB needed give 3072,
        // which is below 4096, so the plan is rejected. The message shows (need + reserve) / 1024
        // and free / 1024 as whole GB by integer division. Setting checkMem to "0" skips this
        // check.
        if((machineFreeMem - serverNeedMem)<reserveFreeMem && !"0".equals(checkMem)){
            return failedFS(String.format("内存不足,总共所需内存为%sG,所选服务器总共可用内存为%sG,请重新选择服务器",(serverNeedMem+reserveFreeMem)/1024,machineFreeMem/1024));
        }
        List<ServerMachine> serverMachineList = new ArrayList<>();
        // machineIndex moves once per serverNameList entry, not once per name inside it, and wraps
        // with the modulo. With entries "a,a,a" and "b" and machines m1 and m2, all three "a"
        // records go to m1 and "b" goes to m2.
        int machineIndex = 0;
        for (int i=0;i<serverNameList.size();i++) {
            String serverName = serverNameList.get(i);
            String[] split = serverName.split(",");
            int failCount = 0;
            for (int j = 0; j < split.length; j++) {
                String name = split[j];
                ServerMachine serverMachine = new ServerMachine();
                serverMachine.setServerName(name);
                serverMachine.setServerType("E10_MICRO");
                serverMachine.setTaskId(taskId);
                String machineId ="";
                machineId = machineList.get(machineIndex % machineList.size());
                serverMachine.setMachineId(machineId);
                serverMachine.setId(UUID.randomUUID().toString().replace("-",""));

                // The product name comes from the micro-server record of the same name and falls
                // back to the service name when no record or no product_name exists.
                Map<String, Object> resultMap=MicroServerManager.getInstance().queryMicroByName(serverMachine.getServerName());
                String product_name = serverMachine.getServerName();
                if(null!=resultMap&& null!=resultMap.get("product_name")){
                    product_name = (String) resultMap.get("product_name");
                }
                serverMachine.setProductName(product_name);
                serverMachineList.add(serverMachine);            }
            machineIndex ++;
        }
        // Each new binding goes through changeDistribution, which replaces unbound plan records.
        // distinctData then drops any second record for the same ip and name.
        if(serverMachineList.size()>0 ){
            for(ServerMachine machine:serverMachineList){
                changeDistribution(machine);
            }
            distinctData();
        }
        return finished(true);
    }

    /**
     * 内存检测
     */
    public static Boolean memCheck(String serverName, String machineId, String taskId) {
        // A non-blank needTotalMem setting skips the whole check and reports a pass.
        String totalMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH,"needTotalMem");
        if(StringUtils.isNotBlank(totalMem)){
            return Boolean.TRUE;
        }


        // Stays null when any lookup below throws, so a failed check gives callers null rather
        // than false.
        Boolean memCheckPass = null;
        // 剩余内存需大于 initXmx + 已占用内存 + 2048
        int unitMem = 2048;
        try {
            Map<String, Object> map = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
            long initXmx = 1024;
            if (null != map && map.size() > 0 && null != map.get("init_xmx")) {
                initXmx = (long) map.get("init_xmx");
            }
            // 提前占用内存
            long usedMem = LinuxOP.getUsedMem(machineId, taskId);
            // 可用剩余内存
            long machineFreeMem = LinuxOP.getFreeMemByMachineId(machineId);
            // Passes when free memory minus init_xmx (1024 when the task has no record) minus
            // memory already counted for that machine is greater than 2048 MB. Example: 6144 free,
            // 2048 xmx and 1024 used leave 3072, which passes.
            memCheckPass = (machineFreeMem - initXmx - usedMem) > unitMem;
        } catch (Exception e) {
            SystemMigrationLogger.info("Unexpected error occur at memCheck of CheckUtil, cause: ");
        }
        return memCheckPass;
    }

    public boolean isAdd(String taskId){
        // Returns false when no task exists for the id. Otherwise it is true only for the ADD,
        // SPLIT and FUSION install types.
        ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        if(ObjectUtils.isEmpty(serverInstallTask)){
            return false;
        }
        return DeployEnum.ADD.getType().equals(serverInstallTask.getInstallType())||
                DeployEnum.SPLIT.getType().equals(serverInstallTask.getInstallType()) ||
                DeployEnum.FUSION.getType().equals(serverInstallTask.getInstallType());
    }

    public void changeDistribution(ServerMachine machine){
        //当机器绑定变化的时候，只存储最新的绑定信息
        //根据服务名字获取端口信息
        String serverName = machine.getServerName();
        // Builds a fresh plan record for one service-to-machine binding. It carries the new
        // placement together with the source-side values kept in serverMessageMap, so the old and
        // new locations stay side by side.
        MigrationDistributeEntity entity = new  MigrationDistributeEntity();
        entity.setTaskId(machine.getTaskId());
        entity.setServerName(serverName);
        // The port comes from getAvaiablePort, which reserves a port on every call. Rebinding a
        // service whose source port is already in usedPortSet therefore moves it up in steps of
        // 12, for example from 8080 to 8092.
        if(null!=serverMessageMap && serverMessageMap.containsKey(serverName)){
            entity.setModuleName(serverMessageMap.get(serverName).getModuleName());
            entity.setSourceFileName(serverMessageMap.get(serverName).getSourceFileName());
            String port = getAvaiablePort(serverMessageMap.get(serverName).getPort());
            entity.setPort(port);
        }
        entity.setMachineId(machine.getMachineId());
        // This fixed machine id is the one the code treats as the platform master node.
        // migrationBindMachineList shows it under the master-node label, and bakupReplaceConfig
        // and pushConfig copy files locally for it.
        if(machine.getMachineId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
            entity.setIsMasterNode("1");
        }else{
            entity.setIsMasterNode("0");
        }
        // The machine id must resolve through MachineInfoManager, because its IP is read directly
        // from the result.
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
        entity.setIp(ip);
        entity.setId(UUID.randomUUID().toString());
        entity.setInstallPath(machine.getInstallPath());
        entity.setCreateTime(TimeUtil.getCurrentTimeString());
        entity.setDeleted("0");
        // Copies the source placement (previous ip, port, xmx and install path) so later steps can
        // compare the old and new locations.
        if(serverMessageMap.containsKey(serverName)){
            entity.setLastIp(serverMessageMap.get(serverName).getLastIp());
            entity.setLastPort(serverMessageMap.get(serverName).getLastPort());
            entity.setXmx(serverMessageMap.get(serverName).getXmx());
            entity.setLastXmx(serverMessageMap.get(serverName).getLastXmx());
            entity.setLastInstallPath(serverMessageMap.get(serverName).getLastInstallPath());
            entity.setSourceFileName(serverMessageMap.get(serverName).getSourceFileName());
        }
        addDistributionDataByServerPort(entity);

    }

    /**
     * 新增分配数据，并删除同名服务中未绑定机器的记录
     * @param entity
     */
    public void addDistributionDataByServerPort(MigrationDistributeEntity entity){
        // Collects existing records with the same service name that have no usable machine id,
        // meaning null, empty or containing "null". Those records are removed, while records
        // already bound to a machine stay, so binding one name to several machines builds up
        // several records.
        List<MigrationDistributeEntity> entities = new ArrayList<>();
        if(null!=distributeEntities && distributeEntities.size()>0){
            for(MigrationDistributeEntity distributeEntity:distributeEntities){
                if(distributeEntity.getServerName().equals(entity.getServerName())){
                    SystemMigrationLogger.info(distributeEntity.getServerName()+"//"+distributeEntity.getMachineName());
                    if(null!=distributeEntity.getMachineId() && distributeEntity.getMachineId().length()>=1 && !distributeEntity.getMachineId().contains("null")){
                      //不做操作
                    }else{
                        //存储已存在，但是映射没有设备绑定
                        entities.add(distributeEntity);
                    }
                }
            }
        }

        //已存在存储的数据的映射数据，获取数据并且删除
        for(MigrationDistributeEntity obj:entities){
            // Removal happens in a separate loop after the scan, because removing from the list
            // while iterating it with for-each would throw ConcurrentModificationException.
            SystemMigrationLogger.info(obj.toString());
            distributeEntities.remove(obj);
        }
        //新增操作
        distributeEntities.add(entity);
    }

    public void distinctData(){
        Set<String> ipServerName = new HashSet<>();
        List<MigrationDistributeEntity> entities = new ArrayList<>();
        if(null!=distributeEntities && distributeEntities.size()>0){
            for(MigrationDistributeEntity distributeEntity:distributeEntities){
                String ip = distributeEntity.getIp();
                String serverName = distributeEntity.getServerName();
                if(serverName.contains("$")){
                    serverName = serverName.split("\\$")[1];
                }
                String key = ip+serverName;
                if(null!= ipServerName && ipServerName.size()>0 && ipServerName.contains(key)){
                    //ip+服务名重复的记录待删除
                    entities.add(distributeEntity);
                }
                ipServerName.add(key);
            }
        }

        //删除重复的记录
        for(MigrationDistributeEntity obj:entities){
            SystemMigrationLogger.info(obj.toString());
            distributeEntities.remove(obj);
        }

    }

    /**
     * Orders entries by needed memory, largest first. LinuxOP is queried twice per comparison,
     * once for each side's comma-separated names.
     */
    private void sortServerList(List<String> serverList,String taskId) {
        if (serverList == null || serverList.size() == 0) {
            return;
        }
        Collections.sort(serverList, (o1,o2) -> {
            long needMem1 = LinuxOP.getServerNeedMem(Arrays.asList(o1.split(",")),taskId);
            long needMem2 = LinuxOP.getServerNeedMem(Arrays.asList(o2.split(",")),taskId);
            if (needMem1 > needMem2) {
                return -1;
            } else if (needMem1 == needMem2) {
                return 0;
            }
            return 1;
        });
    }

    /**
     * 检查是否存在进行中的打包任务
     */
    public boolean checkExistMigrationTask(){
        // True only when a step is set and the packaging context still holds a target page.
        if(pack_Step!=0 && null!=migrationMap && null!=migrationMap.get("targetPage")){
            return true;
        }
        return false;
    }

    /**
     * 接回上次的打包流程
     */
    public  void restorePackPrcocess(){
        // Resumes packaging in restore mode and pushes progress to the page remembered from the
        // interrupted run. It does nothing when no context is stored.
        if(null!=migrationMap && migrationMap.containsKey("targetPage")){
            String targetPage = migrationMap.get("targetPage");
            packMigrationZipStart(targetPage,true);
        }
    }

    /**
     * 开始迁移打包
     * @param targetPage 推送进度消息的页面
     * @param restoreFlag 是否接回上次进度
     */
    public synchronized JSONObject packMigrationZipStart(String targetPage,boolean restoreFlag) {
        // The method is synchronized, so packaging requests run one at a time. The packaging mark
        // and step 1 are set before anything else so that checkExistMigrationTask reports a
        // running pack at once.
        MigrationWsUtil.isPackageing=true;
        pack_Step = 1;
        MigrationWsUtil wsUtil = new MigrationWsUtil(targetPage);
        // The restore path ignores packFlag and leaves migrationMap as it is. Exceptions are only
        // printed, and the finally block still clears the packaging state.
        if(restoreFlag){
            JSONObject object = new JSONObject();
            try{
                ZipFolderService zipFolderService = new ZipFolderService(wsUtil);
                wsUtil.sendWsMessage("开始接回上次进度消息", 0);
                zipFolderService.startAllSystemServiceByIp(restoreFlag);
                object.put("message","开始接回上次进度消息");
            }catch(Exception e){
                e.printStackTrace();
            }finally {
                //数据清理，让界面可进入下一个流程
                clearPackMemoryData();
            }
            // Every path returns through failedFS, so callers always receive status 0 together
            // with a message object.
            return failedFS(object);
        }
        // A non-restore request made while a pack is flagged gets a notice pushed to its page and
        // returns without touching the shared state.
        if(packFlag){
            JSONObject object = new JSONObject();
            object.put("message", "已有迁移任务正在推送消息");
            wsUtil.sendWsMessage("已有迁移任务正在推送消息",1);
            return failedFS(object);
        }
        //映射值重置
        if(migrationMap==null){ migrationMap = new HashMap<>();}
        migrationMap.put("targetPage",targetPage);
        JSONObject object = new JSONObject();
        try{
            // The flag is raised inside the try block so that the finally block below always
            // lowers it again, even when ZipFolderService throws.
            packFlag = true;
            ZipFolderService zipFolderService = new ZipFolderService(wsUtil);
            zipFolderService.startAllSystemServiceByIp(restoreFlag);
        }catch(Exception e){
            object.put("message", e.toString());
        }finally {
            //数据清理，让界面可进入下一个流程
            clearPackMemoryData();
        }
        return failedFS(object);
    }

    /**
     * Called from both finally blocks of packMigrationZipStart. It returns every packaging field
     * to its idle value, including nulling the ZipFolderService latch.
     */
    public static void clearPackMemoryData(){
        pack_Step = 0;
        packFlag = false;
        migrationMap=null;
        ZipFolderService.latch=null;
        //重置已打包服务记录
        ZipFolderService.addAlreadyPackServer("0000");
    }

    /**
     * Looked up once from the Spring context when the class is initialized, and shared by all
     * static and instance methods here.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate)  SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Reports true only when server_machine and server_info both have no enabled rows and
     * server_info_migration has at least one enabled row. Any SQL error is logged and reported as
     * false.
     */
    public Object checkMigrationData() {

        try {
            String check_serverMachine_data = " select count(1) as totalNumber from server_machine where enable =1 and deleted !=1 ";
            String check_server_info_data = "select count(1) as totalNumber from server_info where enable = 1  ";
            String check_migration_info = " select count(1) as totalNumber from server_info_migration where enable =1";
            List<Map<String, Object>> machineInfoList = jdbcTemplate.queryForList(check_serverMachine_data);
            List<Map<String, Object>> serverInfoList = jdbcTemplate.queryForList(check_server_info_data);

            if(null!=machineInfoList && null!=serverInfoList){
                int machineNumber = Integer.parseInt(machineInfoList.get(0).get("totalNumber").toString());
                int infoNumber = Integer.parseInt(serverInfoList.get(0).get("totalNumber").toString());

                //判断两张表为空的情况下，检查当前是否有migration_info迁移数据
                if (0 == machineNumber && 0 == infoNumber) {
                    List<Map<String, Object>> migrationInfoList = jdbcTemplate.queryForList(check_migration_info);
                    int migrationNumber = Integer.parseInt(migrationInfoList.get(0).get("totalNumber").toString());

                    //存在迁移数据
                    if (migrationNumber > 0) {
                        return HttpResponse.createInstance(true);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("迁移前检查环境信息报错:"+e.toString());
        }
        return HttpResponse.createInstance(false);
    }

    //周边检测失败原因
    public static String checkAroundRest = "";
    public static boolean checkAroundMsg(Map<String, Object> requestBody) {
        // A configured continue-on-failure switch skips every check and returns true.
        if (EnvCheck.continueWhenAroundFaildFlag()) {
            SystemMigrationLogger.info("配置文件中配置了安装周边失败继续往下走的逻辑,不再进行周边安装检测逻辑");
            return true;
        }
        List<Map<String,Object>> aroundServerList = (List) requestBody.get("aroundServerList");
        // For each surrounding service, each comma-separated target machine is checked in turn:
        // first the install-path cleanup, then the disk space. The first failure message is stored
        // in checkAroundRest and ends the scan with false. A full pass clears that field. The
        // request must contain aroundServerList.
        for (Map<String, Object> map: aroundServerList) {
            String installPath = (String) map.get("installPath");
            String targetMachineId = (String) map.get("targetMachineId");
            String[] machineIds = targetMachineId.split(",");
            //每台目标机器都要检测
            if (machineIds.length > 0) {
                for (String machineId : machineIds) {
                    // An empty install path is replaced by the default path, and that value is
                    // kept for the remaining machines of the same entry.
                    if (null == installPath || installPath.length() < 1) {
                        installPath = "/opt/weaver";
                    }
                    String checkInstall = EnvCheck.checkAroudClear(installPath, machineId);
                    if (!checkInstall.equals("success")) {
                        checkAroundRest = checkInstall;
                        return false;
                    }
                    //检查安装路径磁盘剩余空间
                    checkInstall = EnvCheck.checkInstallPathDiskSpace(installPath, machineId);
                    if (!checkInstall.equals("success")) {
                        checkAroundRest = checkInstall;
                        return false;
                    }
                }
            }
        }
        SystemMigrationLogger.info("周边检测磁盘和卸载数据完成");
        checkAroundRest = "";
        return true;
    }

    public Object createInstallTaskId(){
        // Each call starts a new task with a new UUID. It replaces migrationMap entirely, which
        // also drops any stored targetPage.
        Map<String, String> data = new HashMap<>();
        String taskId = UUID.randomUUID().toString();
        data.put("taskId", taskId);
        migrationMap=new HashMap<>();
        migrationMap.put("taskId",taskId);
        try{
           // Only a Tomcat deployment backs up and empties the earlier install tables. A failure
           // there is logged and the new task id is still returned.
           if(PlatformConfigHelper.isTomcat()){
                backupServerData();
            }
        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("删除上次安装数据异常:"+e.toString());
        }

        return HttpResponse.createInstance(data);
    }

    //备份之前的安装数据后清空
    public void backupServerData(){
        // Copies server_machine, server_info and around_server into tables named with the current
        // epoch milliseconds, then deletes all their rows. The copies run first, so a failed copy
        // throws before any delete.
        String dataStr = System.currentTimeMillis()+"";
        String backupSql = " create table server_machine_"+dataStr+" as  select * from server_machine ";
        jdbcTemplate.execute(backupSql);
        backupSql = " create table server_info_"+dataStr+" as select * from server_info   ";
        jdbcTemplate.execute(backupSql);
        backupSql = " create table around_server_"+dataStr+" as select * from around_server  ";
        jdbcTemplate.execute(backupSql);

        backupSql = " delete from server_machine where 1=1 ";
        jdbcTemplate.execute(backupSql);
        backupSql = " delete from server_info where 1 = 1  ";
        jdbcTemplate.execute(backupSql);
        backupSql = " delete from around_server where 1=1 ";
        jdbcTemplate.execute(backupSql);
    }

    /**
     * Source of the migration task id that checkHasMigrationPack requires.
     */
    private MigrationServerMpper migrationServerMpper = new  MigrationServerMpper();
    /**
     * 检查是否存在迁移包;
     */
    public void checkHasMigrationPack(){
        // Throws BaseException with code 500 at the first failing gate: Windows host, NACOS
        // database mismatch, no migration task id, then an unreachable agent node.
        if (SystemUtils.IS_OS_WINDOWS){
            SystemMigrationLogger.info("windwos环境迁移请联系李明，运维平台目前只支持linux环境");
            throw new BaseException("500","windwos环境迁移请联系李明，运维平台目前只支持linux环境");
        }

        //nacos数据库和本地数据连接配置数据库必须一致，否则打包失败
        String checkNacosConnectionDb = checkNacosConnectionDb();
        // Compared with the exact success string that checkNacosConnectionDb returns, so any other
        // text counts as a failure message.
        if(!checkNacosConnectionDb.equals("suuccess")){
            SystemMigrationLogger.info(checkNacosConnectionDb);
            throw new BaseException("500",checkNacosConnectionDb);
        }

        String taskId = migrationServerMpper.getTaskId();
        if(null!=taskId && taskId.length()>=1){
            //检查代理网络联通性
            if(!EnvCheck.checkRobotStatus()){
                SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
                throw new BaseException("500","迁移检查代理节点联通性不通过,禁止迁移");
            }
        }else{
            SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
            throw new BaseException("500","未检测到迁移打包记录,不可进入全系统迁移页面");
         }
    }

    public String checkNacosConnectionDb(){
        // Skipped when configuration disables it or the environment is standalone.
        if(EnvCheck.dontCheckNacosDB() || NacosService.isStandAlone()){
            return "suuccess";
        }
        // The packing run left a uuid in uuidFile.txt under the migration directory. The packed
        // weaver.properties is read from the folder of that uuid, under nacosData.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR+File.separator +"uuidFile.txt");
        if(null==migration_uuid || migration_uuid.length()<1){
            SystemMigrationLogger.info("未检测到迁移打包记录,禁止继续迁移");
            return "未检测到迁移打包记录,禁止继续迁移";
        }
        String weaverProp =ZipFolderService.MIGRATION_DIR+File.separator +migration_uuid+File.separator+"nacosData"+File.separator+"weaver.properties";
         File weaverFile = new File(weaverProp);
        if(!weaverFile.exists() || !weaverFile.isFile()){
            SystemMigrationLogger.info("未检测到weaver.properties文件,禁止继续迁移");
            return "未检测到weaver.properties文件,禁止继续迁移";
        }
        //取commondb的数据库实例
        try{
            java.util.Properties properties = PropUtil.getProperties(weaverFile);
            String commondbIp = properties.getProperty("commondb.spring.datasource.url");
            if(null==commondbIp || commondbIp.length()<1){
                SystemMigrationLogger.info("未检测到commondb.spring.datasource.url配置,禁止继续迁移");
                return "未检测到commondb.spring.datasource.url配置,禁止继续迁移";
            }

            //检查connection_db数据库ip和commondb数据库ip是否相同，如果相同，则需要修改connection_db数据
            List<String> connectionDbIpList = EnvCheck.getConnectionDbIp();
            if(null==connectionDbIpList || connectionDbIpList.size()<1){
                SystemMigrationLogger.info("未检测到connection_db的ip地址,禁止继续迁移");
                return "未检测到connection_db的ip地址,禁止继续迁移";
            }

            for(String connectionDbIp : connectionDbIpList){
                //跳过本机地址
                if(connectionDbIp.contains("127.0.0.1")){
                   continue;
                }
                if(commondbIp.contains(connectionDbIp)){
                    SystemMigrationLogger.info("请操作迁移文档的6.1.1步骤，修改connection_db中E10数据库"+connectionDbIp);
                    return "请操作迁移文档的6.1.1步骤，修改connection_db中E10数据库ip";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("读取weaver.properties文件出现异常:必须排查："+e.toString());
            return  "读取weaver.properties文件出现异常:必须排查："+e.toString();
        }
       return "suuccess";
    }

    public Object aroundServerQuery(String taskId){
        // Delegates to InstallAroundService and wraps the list for the page.
        return HttpResponse.createInstance(new InstallAroundService().getAroundServiceList(taskId));
    }

    //保存分配数据
    public  static volatile List<MigrationDistributeEntity> distributeEntities = new ArrayList<>();

    /**
     * Gives one row per source service that is not deleted, leaving out e10-front and
     * weaver-serverless, together with its module from micro_server.
     */
    public static String query_migration_dataSql = " select distinct msm.serverName, msm.sourceFileName,msm.lastIp,msm.lastPort,msm.xmx,msm.lastInstallPath,msm.lastMachineId, m.module from migration_server_message msm     left join micro_server m on msm.serverName = m.server_name where msm.serverName !='e10-front' and msm.serverName !='weaver-serverless'  and msm.deleted =0  group by msm.serverName ";
    /**
     * The H2 variant also groups by module, so a service with several modules can give several
     * rows. The last row wins in serverMessageMap, but every row is appended to
     * distributeEntities.
     */
    public static String query_migration_dataSql_h2 = " select distinct msm.serverName, msm.sourceFileName,msm.lastIp,msm.lastPort,msm.xmx,msm.lastInstallPath,msm.lastMachineId, m.module from migration_server_message msm     left join micro_server m on msm.serverName = m.server_name where msm.serverName !='e10-front' and msm.serverName !='weaver-serverless'  and msm.deleted =0  group by msm.serverName,m.module ";

    //按serverName保存的迁移数据
    public static Map<String,MigrationDistributeEntity> serverMessageMap =  new HashMap<>();
    //清空内存中的分配数据
    public static void clearMemoryData(){
        // Assigns new collections instead of clearing the old ones, so any reference taken earlier
        // keeps the old contents.
        serverMessageMap =  new HashMap<>();
        distributeEntities = new ArrayList<>();
        usedPortSet = new HashSet<>();
    }
    /**
     * Loads the source services into the shared plan. Any query error, or an empty result, raises
     * BaseException with code 500.
     */
    public void insertDistributionData(String taskId){

        List<Map<String, Object>> mapList =null;
        try {
        if(PlatformDBHelper.getDbType()==PlatformDBType.H2) {
            mapList = jdbcTemplate.queryForList(query_migration_dataSql_h2);
        }else{
            mapList = jdbcTemplate.queryForList(query_migration_dataSql);
        }
    }catch(Exception e){
        e.printStackTrace();
            throw new BaseException("500","未检测到迁移打包记录,禁止继续迁移");
        }
        if(null ==mapList || mapList.size()<1){
            throw new BaseException("500","未检测到迁移打包记录,禁止继续迁移");
        }
        // A second call for the same task leaves the plan alone, so refreshing the list page does
        // not duplicate entries. A different task id appends to the existing lists unless
        // clearMemoryData ran first.
        if(distributeEntities.size()>0 && distributeEntities.get(0).getTaskId().equals(taskId)){
            SystemMigrationLogger.info("该taskId数据已存入,不重复记录信息");
        }else{
            if(null!=mapList && mapList.size()>0) {
                for (Map<String, Object> map : mapList) {
                    MigrationDistributeEntity entity = new MigrationDistributeEntity();
                    // Concatenating with "" turns a null column into the text "null". That is why
                    // other methods test ids and IPs for "null".
                    String serverName = map.get("serverName")+"";
                    if(serverName.contains("$")){
                        serverName = serverName.split("\\$")[1];
                    }
                    String sourceFileName = map.get("sourceFileName")+"";
                    String module = map.get("module")+"";
                    String lastIp = map.get("lastIp")+"";
                    String lastPort = map.get("lastPort")+"";
                    String lastInstallPath = map.get("lastInstallPath")+"";
                    entity.setLastPort(lastPort);
                    // Reserves a port for each loaded service in load order, so services sharing a
                    // source port get ports 12 apart.
                    String port = getAvaiablePort(lastPort);
                    SystemMigrationLogger.info("serverName:"+serverName+"//port:"+port);
                    entity.setPort(port);
                    entity.setLastIp(lastIp);
                    // The previous xmx falls back to "2048" when the column is null. The new xmx
                    // always starts at "2048".
                    entity.setLastXmx(map.get("xmx")==null?"2048":map.get("xmx")+"");
                    entity.setXmx("2048");
                    entity.setLastInstallPath(lastInstallPath);
                    // weaver-im services keep their source install path and source port, although
                    // the port returned above was already reserved.
                    if(serverName.contains("weaver-im")){
                        entity.setInstallPath(lastInstallPath);
                        entity.setPort(lastPort);
                    }
                    entity.setTaskId(taskId);
                    entity.setServerName(serverName);
                    entity.setSourceFileName(sourceFileName);
                    entity.setModuleName(module);
                    entity.setDeleted("0");
                    serverMessageMap.put(serverName, entity);
                    distributeEntities.add(entity);
                }
            }
        }
    }


    /**
     * Every port handed out by getAvaiablePort for the current plan. getMaxTomcatPort reads it and
     * clearMemoryData resets it.
     */
    public static Set<String> usedPortSet = new HashSet<>();

    //端口错开12个
    public static String getAvaiablePort(String port){

        //单体环境，不会存在端口冲突问题，保持源端口
        if(NacosService.isStandAlone()){
            // A standalone environment returns the port unchanged and records nothing.
            SystemMigrationLogger.info("单体环境，不会存在端口冲突问题，保持源端口");
            return  port;
        }else{
            if(null == usedPortSet || usedPortSet.size()<1){
                usedPortSet.add(port);
                return port;
            }else if(usedPortSet.contains(port)){
                //端口已占用，加12后继续查找
                port = (Integer.parseInt(port)+12)+"";
                // Recurses until it finds a free port. Example: with 8080 and 8092 already used, a
                // request for 8080 gives 8104. A non-numeric port, such as "null" from the query,
                // throws NumberFormatException only when it collides.
                return getAvaiablePort(port);
            }else{
                usedPortSet.add(port);
                return port;
            }
        }
    }

    //获取可用最大单体端口
    public static int getMaxTomcatPort(){

        // Starts at 28001 and scans only when more than one port is recorded. Each port above the
        // current value sets the result to that port plus 11. Example: ports 28050 and 28100 give
        // 28111. A non-numeric entry ends the scan and keeps the value reached so far.
        int maxPort = 28001;
        try{
            if(null!=usedPortSet && usedPortSet.size()>1){
                for(String port : usedPortSet){
                    if(Integer.parseInt(port)>maxPort){
                        maxPort = Integer.parseInt(port)+11;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("tomcat端口获取出现异常:必须排查："+e.toString());
        }
        SystemMigrationLogger.info("rpc端口从:"+maxPort+"开始");

        return maxPort;
    }


    /*
    获取列表信息
     */
    public Object migrationBindMachineList(String taskId){
        // Loads the plan first, so this is the entry point that fills the shared static lists.
        insertDistributionData(taskId);
        PageInfo<Map<String, Object>> result = new PageInfo();
        if(distributeEntities.size()>0){
            List<Map<String, Object>> serverMachineList = new ArrayList<>();
            for(MigrationDistributeEntity entity :distributeEntities){
                Map<String, Object> machineMap = new LinkedHashMap<>();
                // The "ip$name" form is what bind_machine and distinctData strip back to the bare
                // name. Records without an IP show only the name.
                if(null!=entity.getIp() && !entity.getIp().contains("null")){
                    //ip+服务名，用于前端页面展示前缀ip
                    machineMap.put("serverName", entity.getIp()+"$"+entity.getServerName());
                }else{
                    machineMap.put("serverName", entity.getServerName());
                }
                machineMap.put("nickName", entity.getServerName());
                machineMap.put("module_name", entity.getModuleName());
                List<Map<String, Object>> maps  = new ArrayList<>();
                // 获取IP
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("ip", entity.getIp());
                // Each row lists exactly one machine, its own record. A service bound to several
                // machines therefore shows up as several rows.
                if(entity.getMachineId()!=null && entity.getMachineId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    dataMap.put("machineName", "运维平台主节点");
                }else {
                    dataMap.put("machineName", entity.getIp());
                }
                dataMap.put("serverPort", entity.getPort());
                dataMap.put("nickName", entity.getServerName());
                dataMap.put("installPath", entity.getInstallPath());
                maps.add(dataMap);
                machineMap.put("machineList", maps);
                serverMachineList.add(machineMap);
            }
            result.setContent(serverMachineList);
            return result;
        }
        SystemMigrationLogger.info("获取迁移服务信息失败---");
        return result;

    }

    public Object migration_bind_machine_query(String taskId,String serverName){
        // Matches task id and bare service name exactly, so a caller must pass nickName, not the
        // "ip$"-prefixed display name. dbId and status are fixed values.
        List<Map<String,Object>> mapList = new ArrayList<>();
        if(distributeEntities.size()>0){
            for(MigrationDistributeEntity entity:distributeEntities){
               if(entity.getTaskId().equals(taskId) && entity.getServerName().equals(serverName)){
                   Map<String, Object> map = new HashMap<>();
                   map.put("dbId","");
                   map.put("id", entity.getId());
                   map.put("installPath", entity.getInstallPath());
                   map.put("ip", entity.getIp());
                   map.put("machineId", entity.getMachineId());
                   map.put("serverName", serverName);
                   //返回分配后的新端口
                   map.put("serverPort", entity.getPort());
                   map.put("serverType", "E10_MICRO");
                   map.put("status", 0);
                   mapList.add(map);
               }
            }
        }
        return HttpResponse.createInstance(mapList);
    }

    /**
     * 为服务绑定机器和安装目录: the machines given (machineList [{machineId, installPath}]) take
     * the service's place in the plan.
     */
    public Object migration_bind_machine(Map<String, Object> requesBody) {
        String taskId = (String) requesBody.get("taskId");
        String serverName = (String) requesBody.get("serverName");
        List<Map> machineList = (List) requesBody.get("machineList");
        if (machineList == null || machineList.size() == 0) {
            return failedMigration("请选择服务器");
        }
        // The empty-list check above comes first, so an empty request leaves the plan untouched.
        // Otherwise every record with this name, bound or not and from any task, is removed, so
        // the submitted machines fully replace the service's placement.
        distributeEntities.removeIf(entity -> entity.getServerName().equals(serverName));
        for (Map map : machineList) {
            ServerMachine machine = new ServerMachine();
            machine.setTaskId(taskId);
            machine.setServerName(serverName);
            machine.setMachineId((String) map.get("machineId"));
            machine.setInstallPath((String) map.get("installPath"));
            // Each machine gets a new record and a newly reserved port through changeDistribution.
            changeDistribution(machine);
        }
        distinctData();
        return finished(true);
    }

    public static boolean migrationFlag(){
        try{
            // Packaging is enabled only by a manualEnv.properties file in the external config
            // directory whose migratonDate equals today's date in yyyyMMdd form. A missing file,
            // missing key, other date or read error all give false.
            File  manualEnvFile= new File(RuntimeUtil.getExtConfigFilePath()+File.separator+"manualEnv.properties");
            if(!manualEnvFile.exists()){
                return false;
            }
            java.util.Properties properties = PropUtil.getProperties(manualEnvFile);
            String migratonData = properties.getProperty("migratonDate");
            ToolUpgradeLogger.info("migratonData:"+migratonData);
            // 为空和不是当天日期全部不能打包
            if(null!=migratonData && !migratonData.equals("") && migratonData.length()>0){
            }else{
                return false;
            }
            String dataStr = DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMdd");
            if(dataStr.equals(migratonData)){
            }else{
                return false;
            }
        }catch(Exception e){
            ToolUpgradeLogger.info("获取migratonData环境异常:"+e.toString());
            e.printStackTrace();
            return  false;
        }
        return true;
    }

    /**
     * 迁移前检查一些基础信息
     * @param infoList
     * @param machineInfos
     * @return
     */
    public JSONObject envCheckMethod(List<ServerInfo> infoList,List<MachineInfo> machineInfos){
        // Returns null when every check passes, otherwise a status-0 object with a message. Checks
        // run in this order: Windows host, the enable date, non-empty service and machine lists,
        // agent connectivity, disk space with a 40 threshold, then db_id.
        JSONObject  object = new JSONObject();
        if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
            SystemMigrationLogger.info("windwos环境迁移请联系李明，运维平台目前只支持linux环境");
            object.put("message","windwos环境迁移请联系李明，运维平台目前只支持linux环境");
            return failedFS(object);
        }
        try{
            //迁移功能需用户手动开启
            if(!migrationFlag()){
                SystemMigrationLogger.info("全系统迁移导出服务功能未开启，联系管理员开启");
                String str ="<p>1. 全系统迁移导出服务功能未开启，如需迁移，请按照迁移文档开启（<a href =\"https://docs.example/migration-guide\">https://docs.example/migration-guide</a>），对文档的疑问联系赵磊解答协助</p>";
                str  += "<p>2.全系统迁移打包过程，对serverless ELK服务是不迁移的，新环境迁移完成后，serverless ELK走补充安装</p>";
                str  += "<p>3.如果客户存在附件，等新环境迁移完成后，可参考文档手动处理附件，如有疑问，联系部署组协助处理附件</p>";
                str  += "<p>4.迁移打包过程会占用大量IO，并且消息服务会停服备份，请知悉，并选择合适时间迁移打包</p>";
                object.put("message",str);
                return failedFS(object);
            }

            if(null==infoList || infoList.size()<1){
                SystemMigrationLogger.info("退出全系统迁移,获取不到ServerInfo实例");
                object.put("message","退出全系统迁移,获取不到ServerInfo实例");
                return failedFS(object);
            }

            if(null==machineInfos || machineInfos.size()<1){
                SystemMigrationLogger.info("退出全系统迁移,获取不到machineInfos实例");
                object.put("message","退出全系统迁移,获取不到machineInfos实例");
                return failedFS(object);
            }

            //检测代理主机网络连通性，不可用不进行全系统迁移;
            if(!EnvCheck.checkRobotStatus()){
                SystemMigrationLogger.info("代理节点联通性检测不通过，暂停全系统迁移");
                object.put("message","代理节点联通性检测不通过，暂停全系统迁移");
                return failedFS(object);
            }

            //检测可用磁盘空间
            if(!EnvCheck.checkAllServerInfo(40.0,infoList)){
                SystemMigrationLogger.info("全系统迁移停止--->磁盘检测不通过");
                object.put("message","全系统迁移停止--->磁盘检测不通过，代理节点可用磁盘不可低于40G，主节点可用磁盘不可低于80G");
                return failedFS(object);
            }

            //检测db_id，不通过时尝试自动修复后再检测一次
            if(!EnvCheck.checkServerMachineDbId()){
                SystemMigrationLogger.info("第一次检测dbId不通过，尝试自动修复");
                boolean fixDbIdFlag = EnvCheck.fixServerMachineDbid();
                SystemMigrationLogger.info("调用修复db_id返回结果:"+fixDbIdFlag);
                boolean flag =  EnvCheck.checkServerMachineDbId();
                if(!flag){
                    SystemMigrationLogger.info("再次调用检测，查看自动修复db_id结果为失败，暂停迁移");
                    object.put("message","检测到运维平台基础数据db_id为空请先修复后再迁移,本次迁移停止");
                    return failedFS(object);
                }

            }

            //清理上次转储的迁移数据
            EnvCheck.clearLastMigrationRecord();

        }catch (Exception e){
            e.printStackTrace();
            object.put("message","环境检测抛出异常,无法迁移");
            return failedFS(object);
        }
        return null;
    }



    public boolean checkDBConnectionFlag(String serverId,String sourceIp,String soucePort,String targetIp,String targetPort){

        // Each of the four datasource settings is resolved on its own. spring.datasource.* is
        // tried first, then weaver.datasource.master.*, then weaver.datasource.ds0.*, so one
        // result can mix keys from different prefixes. The inner try lets the first lookup fail
        // and still reach the fallbacks, while a failure there returns false.
        String pwd,driver,user,url;
        pwd=null;driver=null;user=null;url=null;
        try{
            //使用该try,catch读取不到属性，并不影响后续的处理逻辑，所有这里try catch不抛出异常
            try{
                pwd = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.password");
                driver = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.driver-class-name");
                user = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.username");
                url = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.url");
            }catch(Exception e){
                e.printStackTrace();
            }
            //公共部分配置
            if(null==pwd || pwd.length()<1){
                pwd = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.password");
            }
            if(null==driver || driver.length()<1){
                driver = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.driver-class-name");
            }
            if(null==url || url.length()<1){
                url = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.url");
            }
            if(null==user || user.length()<1){
                user = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.username");
            }
            if(null==pwd || pwd.length()<1){
                pwd = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.password");
            }
            if(null==driver || driver.length()<1){
                driver = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.driver-class-name");
            }
            if(null==url || url.length()<1){
                url = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.url");
            }
            if(null==user || user.length()<1){
                user = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.username");
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        // A p6spy driver is swapped for the MySQL driver and the url prefix is stripped below, so
        // the test connects to the real database directly.
        if(driver.contains("p6spy")){
            driver="com.mysql.jdbc.Driver";
        }
        String[] driverClasses = {driver};
        //用替换后的地址尝试连接数据库
        Connection connection=null;
        try{
            if(url.contains("p6spy:")){
                url= url.replaceAll("p6spy:","");
            }

            if(url.contains(sourceIp) && url.contains(soucePort)){
                url = url.replaceAll(sourceIp,targetIp);
                url = url.replaceAll(soucePort,targetPort);
                try{
                    SystemMigrationLogger.info("开始尝试连接数据库url:"+url+"//user:"+user);
                    connection = DBUtilUpgrade.getConnection(driverClasses,url, user, pwd);
                    if(null !=connection){
                        return true;
                    }
                }catch(Exception es){
                    es.printStackTrace();
                }finally {
                    if(null !=connection){
                        connection.close();
                    }
                }
            }else{
                SystemMigrationLogger.info("源数据库IP输入异常，无法进行替换");
            }
        }catch(Exception throwables){
            throwables.printStackTrace();
        }
        // Only an open connection returns true, and that connection is closed in the finally
        // block. Every other outcome ends in false.
        if(null == connection){
            SystemMigrationLogger.info("获取到的信息异常，无法拿到数据库连接url:"+url+"//user:"+user);
            return false;
        }
        return false;
    }

    /**
     * 替换数据库地址：校验、备份配置、修改并推送配置、更新运维平台数据
     * @param sourcePath
     * @param targetPath
     * @return
     */
    public String replaceDBMsgByCurl(String sourcePath, String targetPath) {
        // Both arguments must be in "ip:port" form. Spaces are removed before splitting on ":".
        if(!sourcePath.contains(":")||!targetPath.contains(":")){
            return "入参错误，替换数据库必须包含端口信息。";
        }
        sourcePath = sourcePath.replaceAll(" ","");
        targetPath = targetPath.replaceAll(" ","");
        String targeIp = targetPath.split(":")[0];
        //校验真实IP
        String  pat = "(2[5][0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})";
        Pattern p = Pattern.compile(pat);
        Matcher m = p.matcher(targeIp);
        if(!m.matches()){
            return "输入的真实IP不是一个正确的IP地址格式，请输入正确的IP";
        }
        String port = targetPath.split(":")[1];
        //校验真实端口号
        String portPattern = "^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";
        Pattern p1 = Pattern.compile(portPattern);
        Matcher m1 = p1.matcher(port);
        if(!m1.matches()){
            return "输入的真实端口不是一个正确的端口号格式，请输入正确的端口号";
        }
        //获取一个业务服务的serverId，用于读取其数据库配置
        String serverId= "";
        // Standalone setups take the first "E10" instance; with none, serverId stays empty.
        // Otherwise the first E10_MICRO service that is not im, gateway, serverless or backserver
        // is used.
        if(NacosService.isStandAlone()){
            List<ServerInfo> e10List = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
            serverId = e10List.isEmpty() ? "" : e10List.get(0).getId();
        }else{
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if(null!=infoList && infoList.size()>0){
                for(ServerInfo info : infoList){
                    String type = info.getServertype();
                    String name = info.getServerName();
                    if(null!=type && type.equalsIgnoreCase("E10_MICRO")){
                        if(!name.contains("weaver-im") && !name.contains("gateway") && !name.contains("serverless")  && !name.contains("backserver")){
                            serverId = info.getId();
                            break;
                        }
                    }
                }
            }
        }

        // An empty serverId means no usable business service was found, so the datasource settings
        // cannot be read.
        if(serverId.length()<1){
            return "当前环境服务异常，请检查服务启停里是否有监控到正常的业务服务";
        }
        try{

            //检测替换后的数据库地址是否可用
            if(!EnvCheck.checkEnvSwitch()){
                String sourceIp = sourcePath.split(":")[0];
                String sourcePort = sourcePath.split(":")[1];
                String targetIp = targetPath.split(":")[0];
                String targetPort = targetPath.split(":")[1];
                boolean flag =  checkDBConnectionFlag(serverId, sourceIp, sourcePort, targetIp, targetPort);
                if(!flag){return "提供的数据库地址连不上，请输入正确的新老数据库地址和端口，并保持用户名密码不要变动"; }
            }
        }catch(Exception e){
            e.printStackTrace();
            return "检测数据库地址出现异常:"+e.toString();
        }

        //备份nacos配置
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        String bakFileRes = bakupReplaceConfig(dataStr);
        if(!bakFileRes.equals("success")){
            return bakFileRes;
        }

        //修改nacos之前的数据
        String modifyRes = replaceNacosConfig(dataStr,sourcePath,targetPath);
        if(!modifyRes.equals("success")){
            return modifyRes;
        }

        //推送修改后的nacos数据
        String pushRes = pushConfig(dataStr);
        if(!pushRes.equals("success")){
            return pushRes;
        }

        //修改monitor数据
         String monitorRes =replaceMonitorDbMsg(sourcePath,targetPath);
        if(!monitorRes.equals("success")){
            return monitorRes;
        }
        return "success";
    }

    public boolean deleteDirectory(File dir) {
        // A null or missing path counts as deleted. A regular file returns false. Individual
        // delete results are ignored.
        if (dir == null || !dir.exists()){
            return true;
        }
        if (dir.isDirectory()) {
            String[] files = dir.list();
            for (int i=0;i<files.length;i++) {
                File f = new File(dir, files[i]);
                if (f.isFile()) {
                    f.delete();
                } else if (f.isDirectory()) {
                    deleteDirectory(f);
                }
            }
            dir.delete();
            return true;
        }else{
            return false;
        }
    }


    public String bakupReplaceConfig(String dataStr){
        // Backups go to BAK_DB_IP_BAK/<timestamp>/source. An existing folder is wiped first, and a
        // failed mkdirs aborts with a message.
        String parentPath = ZipFolderService.BAK_DB_IP_BAK+ File.separator+dataStr;
        String dir = parentPath+File.separator+"source";
        if(new File(dir).exists() && new File(dir).isDirectory()  ){
            SystemMigrationLogger.info("备份文件夹已存在，递归删除文件夹开始:");
            try{
                deleteDirectory(new File(dir));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        boolean createDir = new File(dir).mkdirs();
        if(!createDir){
            return "备份失败，原因是创建文件夹异常:"+dir;
        }

        //非单机环境,需要去获取nacos信息，
        //至少保证有一个nacos数据保存下来
      if(!NacosService.isStandAlone()){
            try{

                // The microservice case prefers the last NACOS instance whose status is 6 and
                // otherwise takes the first one. Its whole configuration is downloaded into
                // source/nacosData, which replaceNacosConfig and pushConfig later read as
                // nacosData.
                List<ServerInfo> infoNacos= ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
                ServerInfo nacosInfo =null;
                for(ServerInfo info :infoNacos){
                    int status = info.getServerstatus();
                    if(status==6){
                        nacosInfo = info;
                    }
                }
                if(null==infoNacos || infoNacos.size()<=0){
                    return "当前环境获取不到naocs信息，无法备份nacos";
                }
                if(nacosInfo==null){
                    nacosInfo =  infoNacos.get(0);
                }
                String ip = nacosInfo.getMachineInfo().getIp();
                String port = nacosInfo.getServerport();
                String nacosUrl = "http://"+ip+":"+port;
                String  nacosDataDir = dir+File.separator+"nacosData";
                if(!new File(nacosDataDir).exists()){
                    new File(nacosDataDir).mkdirs();
                }
                SystemMigrationLogger.info("开始下载nacos配置文件:"+nacosUrl+"///dir:"+nacosDataDir);
                boolean bakNacosFlag = NacosBakProperties.DownloadNacosData(nacosUrl,nacosDataDir);
                if(bakNacosFlag){
                    return "success";
                }else{
                    return "微服务环境备份nacos文件失败";
                }

            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("微服务环境备份nacos文件异常："+e.toString());
                return "微服务环境备份nacos文件异常:"+e.toString();
            }
      }


        // The standalone case backs up one instance per E10_MICRO service name, leaving out
        // serverless, gateway and leveldb services.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if(null == infoList || infoList.size()<1){
            return "备份失败，获取不到合适的ServerInfo信息。";
        }

        List<ServerInfo> needBakServerInfoList = new ArrayList<>();
        Set<String> serverNameSet =new HashSet<>();

        for(ServerInfo info : infoList){

            String type = info.getServertype();
            String name = info.getServerName();
            if(type.equals("E10_MICRO") && !name.contains("serverless")  && !name.contains("gateway") && !name.contains("leveldb")){
                if(null ==serverNameSet || !serverNameSet.contains(name)){
                    serverNameSet.add(name);
                    needBakServerInfoList.add(info);
                }
            }
        }
        if(null ==needBakServerInfoList || needBakServerInfoList.size()<1){
            return "备份失败，获取不到合适的needBakServerInfoList信息。";
         }

        //主节点上的服务直接拷贝配置，其他节点通过代理节点打包后下载
        for(ServerInfo info :needBakServerInfoList){
            String serverName = info.getServerName();
            String bakPath = dir+File.separator+serverName;
            new File(bakPath).mkdirs();
            String installPath = info.getInstallPath();
            // On the master node, config-center files are copied straight into
            // source/<serverName>. intunifyauth-backserver instead copies only its
            // application.properties.
            if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())){
               String configPath = installPath+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"weaver"+ File.separator+"config"+File.separator+"config-center";
               if(serverName.contains("intunifyauth-backserver")){
                   String applicationPath = installPath+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes" + File.separator+"application.properties";
                   if(new File(applicationPath).isFile()){
                       boolean flag = FileUtil.copyFileUsingFileChannels(applicationPath,bakPath+File.separator+"application.properties");
                       if(!flag){
                           SystemMigrationLogger.info("拷贝文件失败："+applicationPath);
                           return "拷贝文件失败,"+applicationPath;
                       }
                   }else{
                       return "找不到该文件:"+applicationPath;
                   }
                   continue;
               }
               File dirConfig = new File(configPath);
               if(dirConfig.isDirectory() && dirConfig.listFiles().length>=1){
                   File[] files  = dirConfig.listFiles();
                   for(File file:files){
                       boolean flag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(),bakPath+File.separator+file.getName());
                       if(!flag){
                           SystemMigrationLogger.info("拷贝文件失败："+file.getAbsolutePath());
                           return "拷贝文件失败,"+file.getAbsolutePath();
                       }
                   }
                   continue;
               }else{
                   return "备份文件失败，该路径下文件信息异常:"+configPath;
               }
            }
            // For other machines, the agent on that IP packs the files with a six-hour timeout.
            // The response data names the zip, which is downloaded and unpacked into source. The
            // count check passes only if unpacking filled source/<serverName>, because that folder
            // was created empty above.
            String ip = info.getMachineInfo().getIp();
            Map<String,Object> map=new HashMap<>();
            map.put("installPath", installPath);
            map.put("serverName", serverName);
            map.put("dataStr", dataStr);
            String respon = HttpClient.doPostSecurity("bakupReplaceConfig","e-monitor-robot-e10", ip, map,1000*60*60*6,15000);
            SystemMigrationLogger.info("bakupReplaceConfig打包单体环境nacos配置文件代理节点返回值:"+respon);
            try{
                //获取代理节点文件路径名
                String zipName = JSON.parseObject(respon).get("data").toString();
                String currentEnvZipName = dir+File.separator+serverName+".zip";
                boolean flagBoo = HttpClient.postDownLoadSecurity(ip, zipName,currentEnvZipName,1000*60*60*6,60*1000);
                if(!flagBoo){
                    SystemMigrationLogger.info("bakupReplaceConfig从代理节点单体环境下载服务nacos文件异常，请联系管理员处理");
                    return "bakupReplaceConfig单体环境打包代理节点获取nacos文件失败";
                }
                //代理节点的文件zip下载到运维跳板机上
                if(new File(currentEnvZipName).exists() && new File(currentEnvZipName).isFile()){
                    SystemMigrationLogger.info("开始解压文件:"+currentEnvZipName);
                    ZipUtils.unpack(new File(currentEnvZipName), new File(dir));
                    SystemMigrationLogger.info("文件解压完成，开始验证文件夹下文件数量不为空");
                }else{
                    return "文件"+currentEnvZipName+"解压异常";
                }
                //验证文件夹下文件数量
                if (new File(bakPath).listFiles().length > 0) {
                    SystemMigrationLogger.info("验证文件夹"+bakPath+"下文件数量通过，继续打包其他服务nacos配置文件");
                } else {
                    return "验证文件夹下文件数量异常："+bakPath;
                }
            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("单体环境打包代理节点获取nacos文件失败");
                return "单体环境打包代理节点获取nacos文件失败";
            }

        }
        return "success";
    }


    /**
     * 将source目录下备份的配置拷贝到change目录，并在其中替换数据库地址
     * @return
     */
    public String replaceNacosConfig(String dataStr,String sourceStr,String targetStr){
        String changeDirPath = ZipFolderService.BAK_DB_IP_BAK +File.separator+dataStr+File.separator+"change";
        String sourceDirPath = ZipFolderService.BAK_DB_IP_BAK+File.separator+dataStr+File.separator+"source";
        File sourceDir = new File(sourceDirPath);
        // Every non-empty service folder under source is copied file by file into a folder of the
        // same name under change, so the source copy stays untouched.
        if(!sourceDir.exists() || !sourceDir.isDirectory() || sourceDir.listFiles().length<=0){
            return "source文件夹下没有收集到配置文件"+sourceDirPath;
        }

        File[] files = sourceDir.listFiles();
        for(File file:files){
            //去复制对应的服务名 到change目录，
            String name = file.getName();
            if(file.isDirectory() && file.listFiles().length>0){
                //服务目录
                File changeServerNameDir = new File(changeDirPath+File.separator+name);
                if(!changeServerNameDir.exists() || !changeServerNameDir.isDirectory()){
                    changeServerNameDir.mkdirs();
                }
                File[] fileList = file.listFiles();
                for(File fi:fileList){
                    if(fi.isFile()){
                        //将源地址拷贝到目标地址
                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(),changeDirPath+File.separator+name+File.separator+fi.getName());
                        if(!copyFlag){
                            SystemMigrationLogger.info("文件拷贝异常，停止修改配置:"+fi.getAbsolutePath());
                            return "文件拷贝异常，停止修改配置:"+fi.getAbsolutePath();
                        }
                    }else{
                        SystemMigrationLogger.info("异常，这个不是一个文件："+fi.getAbsolutePath());
                    }
                }
            }
        }

        File changeDir = new File(changeDirPath);
        if(!changeDir.exists() || !changeDir.isDirectory() || changeDir.listFiles().length<=0){
            return "change目录下找不到配置文件信息"+changeDirPath;
        }

        File[] changeDirList = changeDir.listFiles();
        //遍历所有要改动的配置文件
        for(File file:changeDirList){
          String name = file.getName();
          if(name.contains("weaver-im")){
              //weaver-im服务只替换weaver-im.properties中的两个数据库地址
              if(!file.isDirectory() || file.listFiles().length<=0){
                  return "weaver-im服务没搜集到配置文件";
              }
              File[] fileList = file.listFiles();
              for(File fi:fileList){
                  if(fi.isFile() && fi.getName().equals("weaver-im.properties")){
                      String sourceIp = sourceStr.split(":")[0];
                      String sourcePort = sourceStr.split(":")[1];
                      String targetIp = targetStr.split(":")[0];
                      String targetPort = targetStr.split(":")[1];
                      Properties properties = PropUtil.getProperties(fi);
                      if( !properties.containsKey("weaver.im.driver.url") || !properties.containsKey("spring.datasource.url")){
                          return "weaver-im.properties中获取不到weaver.im.driver.url这个key";
                      }
                      String value = properties.getProperty("weaver.im.driver.url");
                      value = value.replace(sourceIp,targetIp);
                      value = value.replace(sourcePort,targetPort);
                      properties.setProperty("weaver.im.driver.url", value);
                      String value2 = properties.getProperty("spring.datasource.url");
                      value2 = value2.replace(sourceIp,targetIp);
                      value2 = value2.replace(sourcePort,targetPort);
                      properties.setProperty("spring.datasource.url", value2);
                      PropUtil.putSafeObjectProperties(fi.getAbsolutePath(),new HashMap(properties));
                  }
              }
              continue;
          }
          // Every other folder, including nacosData, must hold only regular files. Each file has
          // the whole "ip:port" source string replaced by the target string.
          if(!file.isDirectory() || file.listFiles().length<=0){
              return "改目录下没有文件，停止替换:"+file.getAbsolutePath();
          }
          File[] fileList = file.listFiles();
          for(File fi :fileList){
              if(!fi.isFile()){
                  return "当前不是一个文件，停止替换"+fi.getAbsolutePath();
              }
              boolean flag = NacosBakProperties.replaceFileStr(fi.getAbsolutePath(),sourceStr,targetStr);
              if(!flag){
                  return "替换该文件失败："+fi.getAbsolutePath();
              }
          }
        }
        return "success";
    }

    //单机的ip有127.0.0.1 需要手动修改为真实ip
    public String changeSingleAloneIp(String dataStr,String targetStr){
        String changeDirPath = ZipFolderService.BAK_DB_IP_BAK +File.separator+dataStr+File.separator+"change";
        String sourceDirPath = ZipFolderService.BAK_DB_IP_BAK+File.separator+dataStr+File.separator+"source";
        File sourceDir = new File(sourceDirPath);
        if(!sourceDir.exists() || !sourceDir.isDirectory() || sourceDir.listFiles().length<=0){
            return "source文件夹下没有收集到配置文件"+sourceDirPath;
        }

        File[] files = sourceDir.listFiles();
        for(File file:files){
            //去复制对应的服务名 到change目录，
            String name = file.getName();
            if(file.isDirectory() && file.listFiles().length>0){
                //服务目录
                File changeServerNameDir = new File(changeDirPath+File.separator+name);
                if(!changeServerNameDir.exists() || !changeServerNameDir.isDirectory()){
                    changeServerNameDir.mkdirs();
                }
                File[] fileList = file.listFiles();
                for(File fi:fileList){
                    if(fi.isFile()){
                        //将源地址拷贝到目标地址
                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(),changeDirPath+File.separator+name+File.separator+fi.getName());
                        if(!copyFlag){
                            SystemMigrationLogger.info("文件拷贝异常，停止修改配置:"+fi.getAbsolutePath());
                            return "文件拷贝异常，停止修改配置:"+fi.getAbsolutePath();
                        }
                    }else{
                        SystemMigrationLogger.info("异常，这个不是一个文件："+fi.getAbsolutePath());
                    }
                }
            }else{
                return "source文件夹下没有收集到配置文件:"+file.getAbsolutePath();
            }
        }

        File changeDir = new File(changeDirPath);
        if(!changeDir.exists() || !changeDir.isDirectory() || changeDir.listFiles().length<=0){
            return "change目录下找不到配置文件信息"+changeDirPath;
        }

        File[] changeDirList = changeDir.listFiles();
        //遍历所有要改动的配置文件
        for(File file:changeDirList){
            if(!file.isDirectory() || file.listFiles().length<=0){
                return "改目录下没有文件，停止替换:"+file.getAbsolutePath();
            }
            File[] fileList = file.listFiles();
            for(File fi :fileList){
                if(!fi.isFile()){
                    return "当前不是一个文件，停止替换"+fi.getAbsolutePath();
                }
                boolean flag = NacosBakProperties.replaceFileStr(fi.getAbsolutePath(),"127.0.0.1",targetStr);
                if(!flag){
                    return "替换该文件失败："+fi.getAbsolutePath();
                }
            }
        }
        return "success";
    }

    public String pushConfig(String dataStr){
        String changeDirPath = ZipFolderService.BAK_DB_IP_BAK +File.separator+dataStr+File.separator+"change";

        //单体环境：将修改后的配置推送到各服务的配置目录
        if(NacosService.isStandAlone()){
            File changeDir = new File(changeDirPath);
            if(!changeDir.exists() || !changeDir.isDirectory() || changeDir.listFiles().length<=0){
                return "修改后的配置推送到目标环境失败，请检查pushConfig替换逻辑";
            }

            File[] changeFileList = changeDir.listFiles();
            for(File file:changeFileList){
                String name = file.getName();
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name);
                if(null == infoList || infoList.size()<1){
                    SystemMigrationLogger.info("根据"+name+"找不到ServerInfo信息");
                    return "根据"+name+"找不到ServerInfo信息";
                }
                boolean resultCopyFlag = true;
                for(ServerInfo serverInfo:infoList){
                    String sourceNacosPath =serverInfo.getInstallPath()+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"weaver"+ File.separator+"config"+File.separator+"config-center";
                    if(serverInfo.getServerName().contains("intunifyauth-backserver")){
                        sourceNacosPath =serverInfo.getInstallPath()+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes";
                    }
                    SystemMigrationLogger.info("替换后的nacos信息在:"+file.getAbsolutePath());
                    if (!(file.isDirectory() && file.listFiles().length >= 1)){
                        SystemMigrationLogger.info("获取不到替换后的nacos配置文件:"+file.getAbsolutePath());
                        return "获取不到替换后的nacos配置文件:"+file.getAbsolutePath();
                    }
                    String ip = serverInfo.getMachineInfo().getIp();
                    // Master-node instances get a local copy into config-center, or into classes
                    // for intunifyauth-backserver. Other instances receive an upload through the
                    // agent, checked by parseRs.
                    if(serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                        //主节点上的服务直接拷贝到本地配置目录
                        File dir =new File(sourceNacosPath);
                        if(!dir.exists() || !dir.isDirectory()){
                            SystemMigrationLogger.info(sourceNacosPath+"找不到");
                            return sourceNacosPath+"找不到";
                        }
                        for(File fi :file.listFiles()){
                            //将改造的源文件拷贝到config-center文件夹下
                            String fileName = fi.getName();
                            String sourceFilePath = fi.getAbsolutePath();

                            String destFilePath = sourceNacosPath + File.separator + fileName;
                            boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath,destFilePath);
                            if(!copyFlag){
                                SystemMigrationLogger.info("修改后的nacos配置文件推送失败:"+file.getAbsolutePath()+"///ip:"+ip);
                                return "修改后的nacos配置文件推送失败:"+file.getAbsolutePath()+"///ip:"+ip;
                            }
                        }
                        continue;
                    }
                    List<String> uploadList = new ArrayList<String>();
                    for (File fi : file.listFiles()){
                        uploadList.add(fi.getAbsolutePath());
                    }
                    String resp = HttpClient.postUpdateSecurity(ip, false, sourceNacosPath, uploadList);
                    boolean flag = parseRs(resp);
                    if (!flag){
                        SystemMigrationLogger.info("修改后的nacos配置文件推送失败:"+file.getAbsolutePath()+"///ip:"+ip);
                        return "修改后的nacos配置文件推送失败:"+file.getAbsolutePath()+"///ip:"+ip;
                    }
                }
            }
            return "success";
        }else{
            // In microservice mode, each file under change/nacosData is pushed to NACOS under
            // DEFAULT_GROUP, using the file name as the data id.
            File nacosDir = new File(changeDirPath+File.separator+"nacosData");
            if(!nacosDir.exists() || !nacosDir.isDirectory() || nacosDir.listFiles().length<=0){
                SystemMigrationLogger.info("微服务环境获取不到备份下来的"+nacosDir.getAbsolutePath());
                return "微服务环境获取不到备份下来的"+nacosDir.getAbsolutePath();
            }
            File[] files = nacosDir.listFiles();
            for(File file: files){
                boolean pushFlag = true;
                try{
                    pushFlag =NacosUtil.pushConfig("DEFAULT_GROUP",file.getName(),file.getAbsolutePath());
                }catch(Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("推送nacos信息抛出异常:"+file.getName());
                    pushFlag = false;
                }
                if(!pushFlag){
                    SystemMigrationLogger.info("推送nacos数据到新环境失败:"+file.getName());
                    return "推送nacos数据到新环境失败:"+file.getName();
                }
            }
            return "success";
        }
    }

    private static  boolean parseRs(String resp){
        // True only when the response parses as JSON with status 1. A null response, invalid JSON
        // or a missing status all land on false, since the caught exception also covers unboxing a
        // missing value.
        try {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {

                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    //更新运维平台中的数据库连接信息
    public String replaceMonitorDbMsg(String sourceStr, String targetStr) {

        // Updates only connection_db rows whose IP and port both equal the old values. It then
        // deletes every dbsetting row. Any SQL error gives the generic failure message.
        String sourceIp = sourceStr.split(":")[0];
        String sourcePort = sourceStr.split(":")[1];
        String targetIp = targetStr.split(":")[0];
        String targetPort = targetStr.split(":")[1];
        try{
            String updateConnectionDBSql = "update connection_db set ip = ? ,port = ? where ip = ? and port= ?";
            SystemMigrationLogger.info("执行更换数据库信息的sql:"+updateConnectionDBSql+" 参数:"+targetIp+","+targetPort+","+sourceIp+","+sourcePort);
            jdbcTemplate.update(updateConnectionDBSql, targetIp, targetPort, sourceIp, sourcePort);

            String updateDbSetingSql = " delete from dbsetting where 1=1 ";
            SystemMigrationLogger.info("执行更换dbsetting表sql:"+updateDbSetingSql);
            jdbcTemplate.execute(updateDbSetingSql);

            return "success";
        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("执行替换sql的语句失败:"+e.toString());
        }
       return "处理运维平台数据失败";
    }

    public String roolBackModify(){
        return "success";
    }

    //成功结果
    public static synchronized JSONObject successedFS(Object temp) {
        // String payloads go through gjhStringBuilder. Other payloads are passed to getResponseGjh
        // and stored as they are. Errors are printed and status 1 is still set.
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 1);
        return resObj;
    }

    //失败结果
    public static synchronized JSONObject failedFS(Object temp) {
        // Same payload handling as successedFS, with status 0.
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 0);
        return resObj;
    }

    private static String jdbc_msg_sql = "select ip,port from connection_db where enable =1";

    public static String checkDbTypeOrAliyun(){
        return "success";
    }

    public static String dbIpChangeEnvCheck(){
        //获取数据库信息
        long start = System.currentTimeMillis();
        // Needs at least one enabled connection_db row before the microservice check runs. Timings
        // are only logged.
        List<Map<String, Object>> dbList = jdbcTemplate.queryForList(jdbc_msg_sql);
        long end = System.currentTimeMillis();
        SystemMigrationLogger.info("查询数据库连接信息耗时:"+(end-start)+"ms");
        if(null == dbList || dbList.size()<1){
            return "环境检测不通过，connection_db中数据为空，请联系管理员";
        }
        String res = microServerDbIpChangeEnvCheck();
        long end2 =System.currentTimeMillis();
        SystemMigrationLogger.info("微服务环境检测耗时:"+(end2-end)+"ms");
        if(!res.equals("success")){
            return res;
        }
        return "success";
    }

    public static Set<String> getServerDtaIdSet(){
        // Collects the data ids of deployed E10_MICRO services that have a main database, skipping
        // empty ids and comma-separated lists. It returns null when the query finds nothing.
        String sql = "select distinct data_id from micro_server where server_name in (select server_name from server_machine where deleted = 0 and server_type ='E10_MICRO' )  and main_db is not null and main_db !=''";
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
        if(null ==list || list.size()<1){
            return null;
        }
        Set<String> dataIdSet = new HashSet<>();
        for(Map<String, Object> map: list){
            String dataId = map.get("data_id").toString();
            if(null==dataId || dataId.length()<=0 || dataId.contains(",")){
                continue;
            }
            dataIdSet.add(dataId);
        }
        return dataIdSet;
    }

    /**
     * 检测微服务环境是否只使用一个数据库IP，且为mysql,oracle,sqlserver
     * @return
     */
    public static String microServerDbIpChangeEnvCheck(){
        long start = System.currentTimeMillis();
        // A standalone environment passes without any check.
        if(NacosService.isStandAlone()){
            return "success";
        }
        long end = System.currentTimeMillis();
        SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境检测耗时1:"+(end-start)+"ms");
        try{
            String jdbcUrl = NacosUtil.getSingleConfigByDataId("weaver.properties", "commondb.spring.datasource.url");
            long end2 = System.currentTimeMillis();
            SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境配置获取耗时2:"+(end2-end)+"ms");
            SystemMigrationLogger.info("jdbcUrl:"+jdbcUrl);
            if(null==jdbcUrl || jdbcUrl.length()<1){
                return "获取微服务环境配置失败读不到coommdb数据库信息，请联系管理员";
            }
            // The commondb url must hold a dotted IPv4 address followed by ":port", so hostname
            // urls are rejected. The type test lowercases only for mysql.
            if(!jdbcUrl.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")){
                return "环境检测不通过，当前环境数据库地址信息找不到IP地址，域名配置不支持该功能";
            }
            if(!jdbcUrl.toLowerCase().contains("mysql") && !jdbcUrl.contains("sqlserver") && !jdbcUrl.contains("oracle")){
                return "非mysql,oracle,sqlserver数据库不支持该功能";
            }
        }catch(Exception e){
            e.printStackTrace();
            return "获取微服务环境配置失败，请联系管理员";
        }
        ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

        //按data_id逐个读取nacos中的jdbc地址
        Set<String> serverDtaIdSet = getServerDtaIdSet();
        if(null!=serverDtaIdSet && serverDtaIdSet.size()>=1){
            Set<String> jdbcIpSet = new HashSet<>();
            SystemMigrationLogger.info("serverDtaIdSet:"+serverDtaIdSet.size());
            long end3 = System.currentTimeMillis();
            SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境检测耗时3:"+(end3-end)+"ms");
            // For each data id, the keys are tried in order: spring.datasource.url,
            // weaver.datasource.master.url, commondb.spring.datasource.url, then
            // weaver.datasource.ds0.url. A later key is tried only while the url is still empty.
            // Loopback and hostname urls are read but not counted.
            for(String dataId:serverDtaIdSet){
                try{
                    String url = NacosUtil.getSingleConfigByDataId(dataId,"spring.datasource.url");
                    if(null!=url && url.length()>0 && !url.contains("127.0.0.1") && url.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")){
                        //从jdbcUrl中提取出IP地址
                        String ip = url.replaceAll(".*://(.*?):\\d{1,5}.*", "$1");
                        jdbcIpSet.add(ip);
                    }

                    if(null==url || url.length()<1){
                        url = NacosUtil.getSingleConfigByDataId(dataId,"weaver.datasource.master.url");
                        if(null!=url && url.length()>0 && !url.contains("127.0.0.1") && url.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")){
                            //从jdbcUrl中提取出IP地址
                            String ip = url.replaceAll(".*://(.*?):\\d{1,5}.*", "$1");
                            jdbcIpSet.add(ip);
                        }
                    }

                    if(null==url || url.length()<1){
                        url = NacosUtil.getSingleConfigByDataId(dataId,"commondb.spring.datasource.url");
                        if(null!=url && url.length()>0 && !url.contains("127.0.0.1") && url.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")){
                            //从jdbcUrl中提取出IP地址
                            String ip = url.replaceAll(".*://(.*?):\\d{1,5}.*", "$1");
                            jdbcIpSet.add(ip);
                        }
                    }

                    if(null==url || url.length()<1){
                        url = NacosUtil.getSingleConfigByDataId(dataId,"weaver.datasource.ds0.url");
                        if(null!=url && url.length()>0 && !url.contains("127.0.0.1") && url.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")){
                            //从jdbcUrl中提取出IP地址
                            String ip = url.replaceAll(".*://(.*?):\\d{1,5}.*", "$1");
                            jdbcIpSet.add(ip);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    return "获取微服务环境配置失败，请联系管理员";
                }
            }
            long end4 = System.currentTimeMillis();
            SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境检测耗时4:"+(end4-end3)+"ms");
            // Passes only when exactly one distinct database IP remains across all services.
            if(jdbcIpSet.size()>1){
                return "环境检测不通过，微服务环境存在多个数据库IP，该功能暂不支持";
            }else if(jdbcIpSet.size()<1){
                return "找不到数据库IP，请联系管理员";
            }else{
                SystemMigrationLogger.info("微服务环境数据库IP:"+jdbcIpSet.toString());
            }
        }else{
            return "环境检测不通过，微服务环境找不到data_id，请联系管理员";
        }

        return "success";
    }

    public static Map<String,String> getIpMsgMap(){
        try{
            // Returns the first "ip:port" found in the commondb url of weaver.properties as an ip
            // and port map. The map is empty when the pattern finds nothing, and the result is
            // null when the config, the url or the IP form is missing, or when reading fails.
            Map<String,Object> mapConfig = NacosUtil.getAllConfigByDataId("weaver.properties");
            if(null==mapConfig || mapConfig.size()<1){
                return null;
            }
            String jdbcUrl = (String)mapConfig.get("commondb.spring.datasource.url");
            if(null==jdbcUrl || jdbcUrl.length()<1){
                return null;
            }
            if(!jdbcUrl.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")){
                SystemMigrationLogger.info("环境检测不通过，当前环境数据库地址信息找不到IP地址，域名配置不支持该功能");
                return null;
            }
            SystemMigrationLogger.info("jdbcUrl:"+jdbcUrl);
            Pattern pattern = Pattern.compile("((?:\\d{1,3}\\.){3}\\d{1,3}):(\\d+)");
            Matcher matcher = pattern.matcher(jdbcUrl);
            Map<String,String > resMap = new HashMap<>();
                if (matcher.find()) {
                String ip = matcher.group(1);
                String port = matcher.group(2);
                resMap.put("ip",ip);
                resMap.put("port",port);
            } else {
                SystemMigrationLogger.info("未找到匹配的IP和端口。");
            }
            return resMap;
        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取数据库地址失败"+e.toString());
        }
        return null;
    }
}
