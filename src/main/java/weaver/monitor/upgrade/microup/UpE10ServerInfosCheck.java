/*
 * Runs the E10 service self-check for one upgrade task. generateAllE10ServerInfo loads every
 * registered server and trims each server's version_*.properties files. The master monitor does
 * this in-process and other machines do it through an HTTP call to their agent. It then groups the
 * servers by name, each carrying a per-microservice version map. check passes that map to
 * checkClusterInfo and then checkDataIdInfo, which both compare it with the upClusterInfo JSON
 * snapshot read by getHistoryServerInfos. writeUpCluster2Json writes that snapshot and a backup
 * copy.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpServerVer;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * Holds no instance state, so the instance-synchronized check and the class-synchronized static
 * methods only serialize callers of those particular methods.
 */
public class UpE10ServerInfosCheck {

    /**
     * Receives exceptions from the checks and from the snapshot writer, while uplogger carries the
     * progress messages of the upgrade log.
     */
    private static Logger logger = LogManager.getLogger(UpE10ServerInfosCheck.class);
    private static UpgradeLogger uplogger = new UpgradeLogger();

    /**
     * 检测机器E10服务是否正常 并生成服务相关版本信息，接下来需要更新信息，查看版本是否满足升级需求
     *
     * @param taskId 升级流水
     * @return 返回JSONObject包含status状态（1：成功，0：失败），message(status==0的时候，表示失败原因，包括无法加载集群信息，dataId不一致)
     */
    public synchronized JSONObject check(String taskId) {
        // Stays null until generation succeeds. A null or empty map ends the check as a success,
        // so an environment with no registered services is never blocked here.
        Map<String, List<UpServerInfo>> currMap = null;
        //读取相关E10服务信息，并解析出版本信息更新到各自资源上
        try {
            // Returns null when TaskManager does not know the task id, which lands in the success
            // branch above rather than in a failure.
            currMap = generateAllE10ServerInfo(taskId);
            if (currMap == null || currMap.isEmpty()) {
                String msg = "生成服务总览信息失败，没有找到任何服务信息。本次不做E10服务自检。";
                uplogger.info(msg);
                return UpHelper.successed(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to build the overview, such as an agent that returns nothing, ends the
            // whole check before either module runs.
            return UpHelper.failed("生成服务总览信息异常：" + e.getMessage());
        }


        // Both modules follow the same pattern. A setting that matches "1" through encryptEquals
        // skips the module. Otherwise a status of 0 is returned at once, unless
        // DONT_BLOCK_E10_SYSTEM_CHECK reads "1" (default "0"), in which case the failure is only
        // logged and checking continues.
        try {
            /*1.集群检测模块*/
            //检测本次升级环境是否用集群
            if (UpSettingEnum.DONT_CHECK_UP_CLUSTER.encryptEquals("1")) {
                uplogger.info("使用快速秘钥跳过集群信息检查，本次不检查集群信息。");
            } else {
                // The cluster module runs first, so a blocking cluster failure returns before
                // dataId is ever compared.
                JSONObject result = checkClusterInfo(currMap, taskId);
                if (result.getIntValue("status") == 0) {
                    if (!"1".equals(UpSettingEnum.DONT_BLOCK_E10_SYSTEM_CHECK.getPropVal("0"))) {
                        return result;//阻断返回
                    }
                    uplogger.info("注意：集群节点检查不通过！检查结果：" + result.getString("message") + "【本次配置为不阻断，将继续往下执行升级程序！！！】");
                } else {
                    uplogger.info(">>>集群节点检查通过！检查结果：" + result.getString("message"));
                }
            }


            /*2.dataId检测模块*/
            //检测本次升级环境dataId
            if (UpSettingEnum.DONT_CHECK_DATA_ID_CHANGE.encryptEquals("1")) {
                uplogger.info("使用快速秘钥跳过dataId检测，本次不检查dataId信息。");
            } else {
                // Gets the same currMap as the cluster module, so the version maps collected above
                // are not regenerated.
                JSONObject result = checkDataIdInfo(currMap, taskId);
                if (result.getIntValue("status") == 0) {
                    if (!"1".equals(UpSettingEnum.DONT_BLOCK_E10_SYSTEM_CHECK.getPropVal("0"))) {
                        return result;//阻断返回
                    }
                    uplogger.info("注意：dataId检测不通过！检查结果：" + result.getString("message") + "【本次配置为不阻断，将继续往下执行升级程序！！！】");
                } else {
                    uplogger.info(">>>dataId检测通过！检测结果：" + result.getString("message"));
                }
            }


            // Reached when each module passed, was skipped, or failed while non-blocking is
            // configured.
            return UpHelper.successed("E10服务自检完成！");
        } catch (Exception e) {
            // Exceptions inside either module become a failed result with the exception message,
            // not a thrown error.
            logger.error(e);
            return UpHelper.failed("E10服务自检异常：" + e.getMessage());
        }

    }

    /**
     * 生成E10相关的服务信息
     * 1.填充服务总览信息
     * 2.将多余的微服务版本文件移动到指定文件夹下
     *
     * @return 返回所有的E10服务
     */
    public static synchronized Map<String, List<UpServerInfo>> generateAllE10ServerInfo(String taskId) throws Exception {
        // Keyed by server name. Each list keeps the order of getAllServerInfos, and
        // checkDataIdInfo relies on the first element of each list.
        Map<String, List<UpServerInfo>> map = new HashMap<>();

        try {
            /*1.生成服务总览信息*/
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> serverInfoList = usim.getAllServerInfos();
            VersionOverview versionOverview = VersionOverview.getInstance();
            //对每一个服务信息在本机或通过远程代理处理并读取其版本信息

            for (UpServerInfo usi : serverInfoList) {
                // The task is looked up again for every server. If it is missing, the whole method
                // returns null and drops any servers already processed.
                UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
                if (upTask == null) {
                    return null;
                }

                // The same parameter map serves both the local call and the remote agent call. The
                // server info is sent as JSON so the agent side has the full record.
                Map<String, Object> params = new HashMap<>();
                params.put("taskId", taskId);//升级流水
                params.put("serverId", usi.getServerId());//服务的唯一标识
                params.put("upServerInfo", usi.toJSONObject());

                UpServerVer upServerVer = versionOverview.getServerVer(usi.getServerId(), usi.getServerName());
                // With no VersionOverview entry the include list is empty. The server then skips
                // version handling and keeps an empty versionMap.
                List<String> serviceInclude = (upServerVer != null) ? upServerVer.getServiceInclude() : new ArrayList<>();
                // Only the master monitor machine handles its servers in-process. Servers on other
                // machines are handled through their agent.
                boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId());

                Map<String, String> versionMap = new HashMap<>();
                if (!Util.isEmpty(serviceInclude)) {
                    params.put("serviceInclude", Util.join(serviceInclude.iterator(), ','));//该版本信息包含的服务。满足版本升级的就需要保留，不满足直接删除并拷贝到其他地方

                    // 1. 如果是e10-front，version文件夹分布在每个项目目录下
                    // 2. 其他服务的时候，version文件夹只有一个。但每个服务下都可能有多个版本文件

                    if (isMaster) {
                        versionMap = compressAndFillVersionInfo4OneServer(params);
                    } else {
                        // Calls the same operation name on the agent at the machine's IP. A blank
                        // reply is treated as an agent failure and aborts generation for all
                        // servers.
                        String resp = HttpClient.doPostSecurity("compressAndFillVersionInfo4OneServer", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), params,
                                889032704, 86400000);
                        if (Util.isBlank(resp)) {
                            throw new Exception("服务" + usi.getMainInfoMsg() + "版本信息处理失败，请检查代理是否正常！");
                        }

                        // A reply without a versionMap key leaves the empty map in place.
                        JSONObject jsonObj = JSON.parseObject(resp);
                        if (jsonObj.containsKey("versionMap")) {
                            versionMap = jsonObj.getJSONObject("versionMap").toJavaObject(Map.class);

                        }
                    }

                } else {
                    uplogger.info("服务" + usi.getMainInfoMsg() + "" + serviceInclude.toString() + "不做版本检查，跳过。");
                }
                // Every server gets a map, possibly empty. checkClusterInfo compares these maps
                // node by node.
                usi.setVersionMap(versionMap);


                // Servers sharing a name form one list. For example, two nodes named e10-front
                // give a two-element list, which checkClusterInfo treats as a cluster.
                if (map.containsKey(usi.getServerName())) {
                    map.get(usi.getServerName()).add(usi);
                } else {
                    List<UpServerInfo> list = new ArrayList<>();
                    list.add(usi);
                    map.put(usi.getServerName(), list);
                }
            }
            uplogger.info("生成服务总览信息完成！");

            return map;
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing so that check can turn it into a failed result.
            throw e;
        }
    }

    /**
     * 验证每个服务的dataId是否与历史记录一致
     */
    public JSONObject checkDataIdInfo(Map<String, List<UpServerInfo>> currMap, String taskId) {
        // An empty map means no snapshot was found or it could not be read. Either case passes
        // without any comparison.
        Map<String, List<UpServerInfo>> hisMap = getHistoryServerInfos();
        if (hisMap.isEmpty()) {
            return UpHelper.successed("没有找到历史dataId信息文件,本次不做集群信息与历史信息的对比。");
        }

        List<String> errorMsgList = new ArrayList<>();
        for (String serverName : currMap.keySet()) {
            String errorMsgTmp = "";
            List<UpServerInfo> serverInfos = currMap.get(serverName);
            if (Util.isEmpty(serverInfos)) {
                uplogger.info("服务" + serverName + "无实体信息，跳过dataId检测。");
                continue;
            }
            // Only the first node of each group is compared, on both the current and the
            // historical side.
            String dataIdNow = Util.null2String(serverInfos.get(0).getDataId());


            List<UpServerInfo> serverInfosHis = hisMap.get(serverName);
            if (!Util.isEmpty(serverInfosHis)) {
                String dataIdHis = Util.null2String(serverInfosHis.get(0).getDataId());
                if (dataIdNow.equals(dataIdHis)) {
                    uplogger.info("服务" + serverName + "对应dataId信息一致。");
                } else {
                    errorMsgTmp = "检测到服务" + serverName + "对应dataId发生变化，历史记录为：" + dataIdHis + "，当前环境为：" + dataIdNow;
                    errorMsgList.add(errorMsgTmp);
                }
            } else {
                // A server missing from the snapshot is only logged, so newly installed services
                // never fail this check.
                uplogger.info("检测到服务" + serverName + "没有历史dataId记录，当前环境为：" + dataIdNow + "。可能为补充安装导致，不做阻断处理。");
            }
        }
        JSONObject result;
        if (errorMsgList.isEmpty()) {
            result = UpHelper.successed("dataId信息校验成功！");
        } else {
            // The message list is appended through List.toString, giving a bracketed,
            // comma-separated list.
            result = UpHelper.failed("dataId信息校验不通过！" + errorMsgList);
        }
        return result;
    }

    /**
     * 检查当前集群信息是否一致。
     * 1.判断每个集群节点微服务版本是否一致
     * 2.判断集群节点与历史记录相比是否减少或变更，有则不通过
     */
    public JSONObject checkClusterInfo(Map<String, List<UpServerInfo>> currMap, String taskId) {
        // Loaded once for all servers. When it is empty, only the version-consistency part runs
        // for each cluster.
        Map<String, List<UpServerInfo>> hisMap = getHistoryServerInfos();

        List<String> errorMsgList = new ArrayList<>();
        for (String serverName : currMap.keySet()) {
            //服务在集群环境下，检测节点版本是否一致，以及节点是否与历史记录一致
            List<UpServerInfo> serverInfos = currMap.get(serverName);
            // Groups with zero or one node skip both parts, including the comparison with the
            // snapshot.
            if (Util.isEmpty(serverInfos) || serverInfos.size() == 1) {
                uplogger.info("服务" + serverName + "单节点，不做集群信息校验。");
                continue;
            }

            //先确认所有集群微服务版本一致
            try {
                String errorMsgTmp = "";

                //1.检测集群各节点微服务版本是否一致
                Map<String, String> versionMap = serverInfos.get(0).getVersionMap();
                boolean isAllVersionMapEqual = true;
                for (int i = 1; i < serverInfos.size(); i++) {
                    UpServerInfo usiTmp = serverInfos.get(i);
                    Map<String, String> versionMapTmp = usiTmp.getVersionMap();
                    // Map.equals compares keys and values. The loop does not break early because
                    // it only sets a flag.
                    if (!versionMap.equals(versionMapTmp)) {
                        isAllVersionMapEqual = false;
                    }
                }
                if (!isAllVersionMapEqual) {
                    // 2.检测出不一致的微服务版本
                    //1.汇总每个节点的微服务版本
                    Map<String, Map<String, String>> diffMap = new HashMap<>();//微服务名称<每个机器的ip，版本号>
                    // Nodes with an empty map are not counted, so they neither add versions nor
                    // raise the count a microservice must reach.
                    int clusterNum = 0;//有版本信息的节点数量
                    for (UpServerInfo usi : serverInfos) {
                        Map<String, String> versionMapTmp = usi.getVersionMap();
                        String ip = usi.getMachineInfo().getIp();
                        if (versionMapTmp == null || versionMapTmp.isEmpty()) continue;
                        clusterNum++;
                        //2.分析集群中不一致的微服务
                        for (String key : versionMapTmp.keySet()) {
                            String value = versionMapTmp.get(key);
                            if (diffMap.containsKey(key)) {
                                Map<String, String> map = diffMap.get(key);
                                map.put(ip, value);
                            } else {
                                Map<String, String> map = new HashMap<>();
                                map.put(ip, value);
                                diffMap.put(key, map);
                            }
                        }
                    }
                    for (Iterator<String> iterator = diffMap.keySet().iterator(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        Map<String, String> map = diffMap.get(key);
                        // A microservice is dropped only if every counted node reports it and all
                        // report one version. For example, A{x:1,y:2} and B{x:1} give clusterNum
                        // 2. x maps to {A:1,B:1} and is dropped, while y maps to {A:2}, whose size
                        // 1 is less than 2, so it is kept.
                        if (map.values().stream().distinct().count() == 1L && map.values().size() == clusterNum) {
                            //所有节点都存在且版本一致的微服务剔除
                            iterator.remove();
                        }
                    }

                    //判断微服务版本是否一致
                    if (!diffMap.isEmpty()) {
                        // Set only when differences remain. If the mismatch came solely from nodes
                        // with empty maps, diffMap can be empty and errorMsgTmp stays blank.
                        errorMsgTmp = "服务" + serverName + "集群信息检测不通过，检测到" + diffMap.size() + "个微服务版本不一致，请下载升级日志，查看差异详情";

                        //做日志输出
                        uplogger.info(errorMsgTmp);
                        uplogger.info("服务" + serverName + "集群信息不一致的微服务版本信息：" + JSONObject.toJSONString(diffMap, true));
                    }

                    //查询是否还存在未处理的升级程序
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    // The mismatch is recorded as an error only when this list is non-empty and no
                    // task in it has passed TRANSFER_PACKAGE. An empty list, or any task past that
                    // stage, leaves it as a log entry only.
                    List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                    if (!Util.isEmpty(upTaskDoList)) {
                        List<String> excludeTaskIds = new ArrayList<>();

                        for (UpTaskDo upTaskDo : upTaskDoList) {
                            //获取状态信息
                            if (Status.keyOf(upTaskDo.getStatus()).getValue() > Status.TRANSFER_PACKAGE.getValue()) {
                                excludeTaskIds.add(upTaskDo.getTaskId());
                            }
                        }
                        if (!Util.isEmpty(excludeTaskIds)) {
                            uplogger.info("检测到有未完成的升级任务，任务号为：" + excludeTaskIds + "，本次虽然检测到服务" + serverName + "不一致的微服务版本信息，但不做阻断处理。");
                        } else {
                            if (Util.isNotBlank(errorMsgTmp))
                                errorMsgList.add(errorMsgTmp);
                        }
                    }

                } else {
                    uplogger.info("检测服务" + serverName + "集群信息和微服务版本一致。");
                }
            } catch (Exception e) {
                // Exceptions in the version part are printed and swallowed, so the snapshot
                // comparison below still runs for this server.
                e.printStackTrace();
            }

            if (hisMap.isEmpty()) {
                continue;//没有历史信息不做以下比较。
            }

            //2.检测集群服务其节点信息是否与历史记录一致
            String errorMsgTmp = "";
            List<UpServerInfo> serverInfosHis = hisMap.get(serverName);
            if (!Util.isEmpty(serverInfosHis)) {
                // Node identity is the set of serverIds, so node order and duplicate entries do
                // not matter.
                Set<String> serverIdsHis = serverInfosHis.stream().map(UpServerInfo::getServerId).collect(Collectors.toSet());
                Set<String> serverIdsNow = serverInfos.stream().map(UpServerInfo::getServerId).collect(Collectors.toSet());
                if (serverIdsHis.equals(serverIdsNow)) {
                    uplogger.info("服务" + serverName + "集群信息一致。");
                    continue;
                }


                // A pure superset means nodes were only added, which is logged and allowed. For
                // example, history {n1,n2} with now {n1,n2,n3} passes, while now {n1,n3} fails.
                if (serverIdsNow.containsAll(serverIdsHis)) {
                    uplogger.info("服务" + serverName + "集群信息发生变化，新增节点：" + serverIdsNow.stream().filter(serverId -> !serverIdsHis.contains(serverId)).collect(Collectors.toList()));
                    continue;
                }
                //组装集群信息
                String hisStr = serverInfosHis.stream().map(serverInfo -> serverInfo.getServerId() + "(" + serverInfo.getMachineInfo().getIp() + ")").collect(Collectors.joining(","));
                String nowStr = serverInfos.stream().map(serverInfo -> serverInfo.getServerId() + "(" + serverInfo.getMachineInfo().getIp() + ")").collect(Collectors.joining(","));
                errorMsgTmp = "检测到服务" + serverName + "集群信息发生变化,历史记录集群信息为：" + hisStr + "，当前环境集群信息为：" + nowStr;
                errorMsgList.add(errorMsgTmp);
            }
        }
        JSONObject result;
        if (errorMsgList.isEmpty()) {
            result = UpHelper.successed("集群信息校验成功！");
        } else {
            // All per-server messages are joined into one bracketed failure message.
            result = UpHelper.failed("集群信息校验不通过！[" + errorMsgList.stream().collect(Collectors.joining("、 ")) + "]");
        }
        return result;

    }

    /**
     * Returns the last recorded cluster snapshot grouped by server name, or an empty map on any
     * problem.
     */
    private Map<String, List<UpServerInfo>> getHistoryServerInfos() {
        //读取upClusterInfo目录下上一次记录的集群信息文件，读取失败时返回空集合
        Map<String, List<UpServerInfo>> hisMap = new HashMap<>();
        try {
            // The first matching upClusterInfo*.json file in the listing is used.
            // writeUpCluster2Json clears the directory before writing, which normally leaves a
            // single file.
            List<String> files = UpFileUtil.getAllFilePathUnderDirectory(GCONSTUClient.upgradeCenterPath + "sqlexecute" + File.separator + "public" + File.separator + "upClusterInfo", false);
            String upClusterInfoHisPath = "";
            for (String file : files) {
                String fileName = Paths.get(file).getFileName().toString();
                if (fileName.startsWith("upClusterInfo") && fileName.endsWith(".json")) {
                    upClusterInfoHisPath = file;
                    break;
                }
            }
            // A missing file, blank content, or content that parses to nothing each raise an
            // exception. The catch below turns every one into an empty map.
            if (new File(upClusterInfoHisPath).exists()) {
                String jsonStr = UpFileUtil.readJsonFile(new File(upClusterInfoHisPath));
                if (Util.isBlank(jsonStr)) {
                    throw new Exception("upCluserInfo.json信息内容为空，无法和历史信息进行对比。");
                }
                hisMap = JSON.parseObject(jsonStr, new TypeReference<Map<String, List<UpServerInfo>>>() {
                });
                if (hisMap == null || hisMap.isEmpty()) {
                    throw new Exception("upCluserInfo.json信息内容转换为空，无法和历史信息进行对比。");
                }
            } else {
                throw new Exception("没有找到历史集群信息文件,本次不做集群信息与历史信息的对比。");
            }

        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info(e.getMessage());

            // Resets the map, because a parse may have produced a partial or null value before the
            // exception.
            hisMap = new HashMap<>();
        }
        return hisMap;
    }

    /**
     * 将集群信息写到指定JSON文件中
     */
    public static synchronized JSONObject writeUpCluster2Json(Map<String, List<UpServerInfo>> map, String taskId) {
        // Writes the grouped overview as pretty JSON into upClusterInfo and copies it to
        // upClusterInfoHis under the same name.
        FileUtils fu = new FileUtils();
        // The file name carries the current date string and the task id. The same name is used in
        // both directories.
        String upClusterInfoName = "upClusterInfo_" + Util.getCurrentDateString() + "_" + taskId + ".json";
        String upClusterInfoPath = GCONSTUClient.upgradeCenterPath + "sqlexecute" + File.separator + "public" + File.separator + "upClusterInfo";
        String upClusterInfoHisPath = GCONSTUClient.upgradeCenterPath + "sqlexecute" + File.separator + "public" + File.separator + "upClusterInfoHis";
        upClusterInfoPath += File.separator + upClusterInfoName;
        upClusterInfoHisPath += File.separator + upClusterInfoName;

        try {
            // An empty map is refused before anything is deleted, so the previous snapshot
            // survives.
            if (map.isEmpty()) {
                String msg = "服务总览信息为空，没有找到任何服务信息。写入失败";
                uplogger.info(msg);
                return UpHelper.failed(msg);
            }
            // Removes the upClusterInfo directory's contents so that only the new snapshot remains
            // for getHistoryServerInfos to find.
            UpFileUtil.deleteFileWithForce(Paths.get(upClusterInfoPath).getParent().toString(), true);

            // Serializes the same Map<String, List<UpServerInfo>> shape that getHistoryServerInfos
            // parses back with a TypeReference.
            String pretty = JSON.toJSONString(map, true);
            fu.write(new File(upClusterInfoPath), pretty, "UTF-8");
            //备份
            UpFileUtil.copyFile(new File(upClusterInfoPath), new File(upClusterInfoHisPath));
        } catch (Exception e) {
            e.printStackTrace();
            logger.info(e.getMessage());

            // Errors from delete, write or copy are returned as a failed result, not thrown.
            return UpHelper.failed("服务总览信息写入失败：" + upClusterInfoHisPath + e.getMessage());
        }
        return UpHelper.successed("服务总览信息写入成功：" + upClusterInfoHisPath);
    }


    /**
     * 清理服务下多余的版本文件，并返回每个微服务的当前版本
     */
    private static synchronized Map<String, String> compressAndFillVersionInfo4OneServer(Map<String, Object> params) {
        // Maps each microservice to the version of the single file kept for it. It stays empty
        // when nothing is kept.
        Map<String, String> resultMap = new HashMap<>();
        UpServerInfoManager usim = new UpServerInfoManager();
        try {
            String taskId = (String) params.get("taskId");
            String serverId = (String) params.get("serverId");
            // The surrounding commas let every list entry pass the ","+name+"," test below. For
            // example, "svcA,svcB" becomes ",svcA,svcB,", so ",svcB," matches.
            String serviceInclude = "," + params.get("serviceInclude") + ",";
            // The server record is reloaded by id on the executing machine rather than taken from
            // the upServerInfo parameter.
            UpServerInfo usi = usim.getServerInfosByID(serverId).get(0);
            if (usi == null) {
                return resultMap;
            }

            // Tracks, per microservice, the best version file seen so far, including across
            // several version directories.
            Map<String, VersionProperties> versionMap = new HashMap<>();


            List<String> versionDirList = new ArrayList<>();
            // For e10-front, each qualifying project subdirectory that has its own version folder
            // is collected.
            if (usi.getServerName().equals("e10-front")) {
                //获取服务目录下所有类型目录
                File f = new File(usi.getInstallPath());
                if (f.exists() && f.isDirectory()) {
                    File[] files = f.listFiles();
                    for (File file : files) {
                        String filename = file.getName();
                        if (file.isDirectory() && !filename.contains(".") && !filename.contains("META-INF") && !filename.toLowerCase().endsWith("bak")) {//跳过含点、META-INF及bak结尾的目录
                            //获取存在version路径
                            File versionDir = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath() + File.separator + "version" + File.separator));
                            if (versionDir.exists() && versionDir.isDirectory()) {
                                versionDirList.add(versionDir.getAbsolutePath());
                            }
                        }
                    }
                }
            } else {
                // Other services have one version folder. Whether it exists is checked in the loop
                // below.
                versionDirList.add(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "version"));
            }

            for (String versionDir : versionDirList) {
                // The name of the folder that holds version, used as the microservice name for
                // e10-front and in the record file name.
                String serverDirName = Paths.get(versionDir).getParent().getFileName().toString();
                if (!new File(versionDir).exists()) {
                    continue;
                }
                //通过和包中需要升级的微服务list集合比对，判断是否需要备份并删除该版本信息文件
                File[] versionFileNames = new File(versionDir).listFiles();
                List<String> waitCompressFiles = new ArrayList<>();//待清理的版本文件路径
                if (versionFileNames != null && versionFileNames.length > 0) {
                    for (File f : versionFileNames) {
                        String fileName = f.getName();
                        if (f.isFile() && fileName.startsWith("version_") && fileName.endsWith(".properties")) {
                            // Each version_*.properties file is a candidate. Its version is taken
                            // from the file name by VersionUtil.
                            String version = VersionUtil.pickUpVersionStr(fileName);
                            String singleServiceName;

                            if (usi.getServerName().equals("e10-front")) {
                                singleServiceName = serverDirName;
                            } else {
                                singleServiceName = fileName.substring("version_".length(), fileName.indexOf(".properties"));//去除version_前缀和.properties后缀
                                // For example, version_svcA_1.2.3.properties gives svcA_1.2.3
                                // after trimming and svcA after removing the last underscore part.
                                singleServiceName = singleServiceName.replaceAll("\\_[^_]+$", "");//去掉最后一个下划线及其后的版本号
                            }
                            //判断是否包含在本次升级服务中
                            if (!serviceInclude.contains("," + singleServiceName + ",")) {

                                // A microservice outside this upgrade is queued for deletion. The
                                // exception is e10-front when serviceInclude lacks that first key:
                                // the file is kept and compared like included files.
                                if (usi.getServerName().equals("e10-front") && !serviceInclude.contains(UpTask.projectToFolderMap.entrySet().iterator().next().getKey())) {//如果本次不升级前端，则不做替换
                                    uplogger.info("服务" + usi.getMainInfoMsg() + "不包含指定前端，不做清理。");
                                } else {
                                    waitCompressFiles.add(f.getAbsolutePath());
                                    // Skips the version comparison, so a queued file never reaches
                                    // versionMap or the result.
                                    continue;
                                }

                            }
                            VersionProperties vp_new = new VersionProperties(singleServiceName, version, f.getAbsolutePath());
                            if (versionMap.containsKey(singleServiceName)) {
                                VersionProperties vp_old = versionMap.get(singleServiceName);
                                // A result of zero or less means the stored file is not newer, so
                                // the new file replaces it and the old one is queued. For example,
                                // stored 1.2 with new 1.3 queues the 1.2 file. On equal versions
                                // the file listed later wins.
                                if (VersionUtil.compareVersion(vp_old.getVersion(), version) <= 0) {
                                    waitCompressFiles.add(vp_old.getFilePath());
                                    versionMap.put(singleServiceName, vp_new);
                                } else {
                                    // The stored file is newer, so the file just read is the one
                                    // queued for deletion.
                                    waitCompressFiles.add(f.getAbsolutePath());
                                }
                            } else {
                                versionMap.put(singleServiceName, vp_new);
                            }
                        }
                    }
                } else {
                    uplogger.info("服务" + usi.getMainInfoMsg() + "没有版本信息文件，跳过。");
                }

                // Nothing is written for a directory with nothing to remove.
                if (waitCompressFiles.isEmpty()) {
                    continue;
                }
                String timeStr = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(Calendar.getInstance().getTime());
                // The record file lives inside the same version folder and lists each removed file
                // name on its own line.
                File versionJsonFile = new File(versionDir + File.separator + "hisVersion_" + timeStr + "_" + serverDirName + "_" + taskId + ".json");//这个文件放到该服务器上的version/下
                for (String filePath : waitCompressFiles) {
                    File f = new File(filePath);
                    try {
                        // The name is appended before the delete. A failure on one file is logged
                        // and the remaining files are still handled.
                        FileUtils.write(versionJsonFile, f.getName() + "\n", "UTF-8", true);

                        //清除无用文件
                        if (f.exists()) {
                            f.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        uplogger.info("缩版本文件：" + filePath + "失败：" + e.getMessage());
                    }
                }

                //将记录文件复制到版本历史目录
                if (versionJsonFile.exists()) {
                    try {
                        if (usi.getServerName().equals("e10-front")) {
                            // e10-front records go to the build subfolder of the version history
                            // path, and other services' records go to its root.
                            UpFileUtil.copyFile(versionJsonFile, new File(GCONSTUClient.versionInfoHisPath + "build" + File.separator + versionJsonFile.getName()));
                        } else {
                            UpFileUtil.copyFile(versionJsonFile, new File(GCONSTUClient.versionInfoHisPath + versionJsonFile.getName()));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        uplogger.info("复制版本文件：" + versionJsonFile.getName() + "到服务目录失败：" + e.getMessage());
                    }
                }
            }


            // Reports only the versions of files that were kept, one per microservice.
            for (Map.Entry<String, VersionProperties> entry : versionMap.entrySet()) {
                resultMap.put(entry.getKey(), entry.getValue().getVersion());
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Wrapped unchecked. In generateAllE10ServerInfo this propagates and aborts generation
            // for all servers.
            throw new IllegalStateException("服务版本信息处理失败：" + e.getMessage(), e);
        }

        return resultMap;
    }


    /**
     * Candidate version file for one microservice during cleanup. filePath is kept so the losing
     * file can be queued for deletion.
     */
    public static class VersionProperties {
        private String singleServiceName;
        private String version;
        private String filePath;

        public VersionProperties(String singleServiceName, String version, String filePath) {
            this.singleServiceName = singleServiceName;
            this.version = version;
            this.filePath = filePath;
        }

        public String getSingleServiceName() {
            return singleServiceName;
        }

        public void setSingleServiceName(String singleServiceName) {
            this.singleServiceName = singleServiceName;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
