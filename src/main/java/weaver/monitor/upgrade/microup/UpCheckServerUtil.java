/*
 * Runs pre-upgrade checks on registered servers and reports each result as a JSON object, a
 * boolean or an ip-keyed error map. The connectivity and pg-file checks branch on whether a
 * server's machine is the monitoring master: the master is answered locally, while other machines
 * are queried through HttpClient.doPostSecurity with a plugin id and the machine's ip. The disk
 * check makes the same split through MachineInfoManager. Server status comes from ServerAction and
 * is turned into a message, and the IM database check compares addresses parsed from two Nacos
 * configuration values. The helper's successed/failed builders produce most returned JSON objects,
 * and all checks share the manager fields.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.DiskUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.GenDirDiskCheckHelper;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMachineInfoManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;

/**
 * 所有检测逻辑
 */
public class UpCheckServerUtil {
    
    /**
     * Builds the success and failure JSON objects that most checks return, so result keys beyond
     * those added here come from it.
     */
    private UpHelper helper = new UpHelper();
    private UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
    private UpMachineInfoManager upMachineInfoManager = new UpMachineInfoManager();
    /**
     * Shared singleton that checkOneServerStatus asks for a server's live status.
     */
    public ServerAction action = ServerAction.getInstance();
    private static Logger logger = LogManager.getLogger(UpCheckServerUtil.class);

    /**
     * Upgrade log used only by compareImDbMsg to record which configuration values were compared
     * and why a comparison was skipped.
     */
    private UpgradeLogger uplogger = new UpgradeLogger();

    /**
     *  检查主服务器是否可以连通代理服务器
     * @param serverId
     * @return
     * @throws Exception
     */
    public JSONObject checkOneServerConnect(String serverId, String pluginId, Map<String, Object> params) throws Exception {
        // Takes the first record for the id; an unknown id throws from get(0) before the try
        // block, so the caller gets an exception rather than a failed result.
        UpServerInfo usi = upServerInfoManager.getServerInfosByID(serverId).get(0);
        
        // The caller's map is changed in place and is then sent as the request body to the agent,
        // so the agent receives the server record as well.
        params.put("upServerInfo", usi.toJSONObject());
        
        String ip = usi.getMachineInfo().getIp();
        // Computed before the try so the 0/1 flag is present in the result even when the agent
        // call fails.
        int isMonitorMaster = upMachineInfoManager.inMasterMonitor(usi.getMachineInfo().getId())?1:0;
        JSONObject resObj = null;
        String toolVersion = "";
        try {
            // The master is not contacted over the network: it reports the local master upload
            // directory plus a separator and the local tool version.
            if(isMonitorMaster == 1) {
                resObj = helper.successed("主节点无需测试！");
                resObj.put("uploadDirPath", GCONSTUClient.uploadPackage_master + File.separatorChar);
                toolVersion = TaskManager.toolVersion;
            }else {
                // Both int arguments are 5000 here, far smaller than the values used by the disk
                // and pg-file calls in this class.
                String resp = HttpClient.doPostSecurity("checkRobotStatus", pluginId, ip, params, 5000, 5000);
                if(Util.isBlank(resp)) {
                    resObj = helper.failed("调用代理服务失败,请检查代理后重试！");
                } else {
                    try {
                        JSONObject json = JSON.parseObject(resp);
                        // A reply without uploadPackagePath is returned as-is, with whatever
                        // status it carries and an empty uploadDirPath; only a reply that includes
                        // the path becomes a success.
                        if(Util.isBlank(json.getString("uploadPackagePath"))) {
                            resObj = json;
                            resObj.put("uploadDirPath", "");
                        } else {
                            resObj = helper.successed("连通性测试通过！");
                            resObj.put("uploadDirPath", json.getString("uploadPackagePath"));
                        }
                        // Read even when the upload path is missing; a missing version becomes an
                        // empty string.
                        toolVersion = Util.null2String(json.getString("toolVersion"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("", e);
                        // A reply that is not JSON is quoted in the failure message to help
                        // diagnosis.
                        resObj = helper.failed("调用代理服务失败,无法解析的结果：" + resp);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            resObj = helper.failed("连接代理出现异常！");
        }
        // 返回工具版本及是否为主节点
        resObj.put("toolVersion", toolVersion);
        // Both keys are set on every path; toolVersion stays empty when the agent could not be
        // reached or parsed.
        resObj.put("isMonitorMaster", isMonitorMaster);

        return resObj;
    }

    /**
     *  检查服务器状态
     * @return
     * @throws Exception
     */
    public JSONObject checkOneServerStatus(String serverId) throws Exception {
        JSONObject resJson = new JSONObject();
        // Same precondition as the connectivity check: an unknown id throws from get(0) outside
        // the try blocks.
        UpServerInfo upServerInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);
        String message = "";
        String tips = "";
        int serverStatus = 0;
        String startFailedReason = "";
        try {
            try {
                Map<String, Object> requestMap = new HashMap<String, Object>();
                requestMap.put("id", serverId);
                // The e10-front server and servers flagged special skip the lookup and are
                // reported as status 6, the code treated as normal below.
                if("e10-front".equalsIgnoreCase(upServerInfo.getServerName())) {
                    serverStatus = 6;
                }else if(upServerInfo.isSpecial()) {
                    serverStatus = 6;
                }else {
                    // The lookup is given only the server id; startFailedReason is filled only on
                    // this path.
                    ServerInfo si = action.getStatus(requestMap);
                    serverStatus = si.getServerstatus();
                    startFailedReason = si.getStartFailedReason();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 不能支持的服务类型直接返回正常
                serverStatus = 6;
                tips = "（暂不支持该类型检测，默认正常）";
            }

            // Maps status codes to messages, e.g. 5 gives "process exists but unreachable"; 0, the
            // initial value, and any other unlisted code fall to the default message.
            switch (serverStatus) {
                case -1:
                    message = "正在检测状态！";
                    break;
                case 1:
                    message = "服务未启动，应用无法访问！";
                    break;
                case 2:
                    message = "服务停止中！";
                    break;
                case 3:
                    message = "服务启动中！";
                    break;
                case 4:
                    message = "服务启动成功，正在检查状态！";
                    break;
                case 5:
                    message = "进程已存在，但无法访问！";
                    break;
                case 6:
                    message = "服务正常！";
                    break;
                case 7:
                    message = "服务启动失败！";
                    break;
                default:
                    message = "服务异常,无法获取到服务状态！";
                    break;
            }
            // Only 6 counts as success, so transitional states such as -1 and 4 are also reported
            // as failures.
            if(6 != serverStatus) {
                resJson = helper.failed(message + tips);
            } else {
                resJson = helper.successed(message + tips);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            resJson = helper.failed("检测服务状态出现异常！");
        }
        // Added even after the outer catch, so callers always find both keys; startFailedReason
        // stays empty unless getStatus ran.
        resJson.put("serverStatus", serverStatus);
        resJson.put("startFailedReason", startFailedReason);
        return resJson;
    }

    /**
     *  检查磁盘空间是否足够
     * @return
     * @throws Exception
     */
    public Map<String, String> checkDiskInfo() throws Exception {
        Double minDiskSpace = 20D;
        // Returns null rather than an empty map when the setting disables disk checks, so callers
        // must handle null.
        boolean dontCheckDiskSpace = UpSettingEnum.DONT_CHECK_DISKSPACE.encryptEquals("1");
        if(dontCheckDiskSpace) {
            return null;
        }
        // key为ip，value为错误信息
        Map<String, String> map = new HashMap<String, String>();
        // Each ip keeps at most one message: once an ip has an error, the remaining checks for
        // that ip, including other servers on the same machine, are skipped.
        List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
        for(UpServerInfo upServerInfo : serverInfos) {
            String machineId = upServerInfo.getMachineInfo().getId();
            String ip = upServerInfo.getMachineInfo().getIp();
            Double freeDisk = null;
            Double freeDiskSpace_emonitor = null;
            String path_emonitor = "";
            // 获取根目录即可
            String path = upServerInfo.getServerDir();
            // The threshold is reset for each server: 20 for E10_MICRO servers and 5 for all other
            // types, with units shown as G in the messages.
            minDiskSpace = upServerInfo.getServerType().equalsIgnoreCase("E10_MICRO") ? 20D : 5D;
            // On the master, both the server directory and the monitoring root are measured
            // directly through DiskUtil.
            if(MachineInfoManager.getInstance().isMasterMonitor(upServerInfo.getMachineInfo().getId())) {
                // 主环境
                path_emonitor = GCONSTUClient.emonitorRootPath;
                freeDisk = DiskUtil.getFreeDiskSpace(path);
                freeDiskSpace_emonitor = DiskUtil.getFreeDiskSpace(path_emonitor);
            } else {
                // 代理服务器
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("path", path);
                // A blank reply leaves both readings null, so the threshold checks below are
                // skipped for this server and only the root-directory check can report an error.
                String resp = HttpClient.doPostSecurity("getFreeDiskSpace", "e-monitor-robot-upgrade", ip, params, 889032704, 86400000);
                if(!Util.isBlank(resp)) {
                    try {
                        JSONObject json = JSON.parseObject(resp);
                        // fastjson's getDoubleValue gives 0 for a missing key, and the checks
                        // below ignore readings of 0.
                        freeDisk = json.getDoubleValue("freeDiskSpace");
                        freeDiskSpace_emonitor = json.getDoubleValue("freeDiskSpace_emonitor");
                        path_emonitor = Util.null2String(json.getString("path_emonitor"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        String errorMsg = "检查服务器[" + upServerInfo.getMachineInfo().getIp() + "]服务:" + upServerInfo.getServerName() + "] 所在路径："
                                + upServerInfo.getServerDir() + " 磁盘空间出现异常：" + e.getMessage();
                        logger.error("", errorMsg);
                        // A reply that cannot be parsed is itself recorded as the error for this
                        // ip.
                        map.put(ip, errorMsg);
                    }
                }
            }
            if(!map.containsKey(ip) && freeDisk != null) {
                // Only readings that are positive and below the threshold fail: an E10_MICRO
                // server reading 12.5 fails (12.5 < 20), while 0 or a negative reading passes
                // silently.
                if (freeDisk < minDiskSpace && freeDisk > 0) {
                    String errorMsg = "请检查服务器[" + upServerInfo.getMachineInfo().getIp() + "]服务:" + upServerInfo.getServerName() + "] 所在路径："
                            + upServerInfo.getServerDir() + " 磁盘空间是否充足，检测到剩余空间为:" + freeDisk + "G，确保剩余空间大于" + minDiskSpace + "G !";
                    logger.error(errorMsg, errorMsg);
                    map.put(ip, errorMsg);
                }
            }
            // Checked only if the server-path reading did not already fail, using the same
            // per-server threshold.
            if(!map.containsKey(ip) && freeDiskSpace_emonitor != null) {
                // A reading of 0 for the monitor path is ignored, like the server-path reading.
                if (freeDiskSpace_emonitor < minDiskSpace && freeDiskSpace_emonitor > 0) {
                    String errorMsg = "请检查服务器[" + upServerInfo.getMachineInfo().getIp() + "]运维平台路径:" + path_emonitor + " 磁盘空间是否充足，检测到剩余空间为:" + freeDiskSpace_emonitor + "G，确保剩余空间大于" + minDiskSpace + "G !";
                    logger.error(errorMsg, errorMsg);
                    map.put(ip, errorMsg);
                }
            }

            // 根目录磁盘空间检查
            if(!map.containsKey(ip)) {
                // The root-directory check runs only when no earlier error exists for this ip and
                // the setting does not disable it.
                boolean dontCheckGenDirDiskSpace = UpSettingEnum.DONT_CHECK_GENDIR_DISK_SPACE.encryptEquals("1");
                if(!dontCheckGenDirDiskSpace) {
                    int checkGendirSpaceGtIntGb = 3;
                    try {
                        // The threshold comes from a setting with a default of "3"; a value that
                        // is not an integer keeps 3.
                        checkGendirSpaceGtIntGb = Integer.parseInt(UpSettingEnum.CHECK_GENDIR_SPACE_GT_INT_GB.getPropVal("3"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String rootCheckResult = GenDirDiskCheckHelper.checkGenDirDiskFree(machineId, checkGendirSpaceGtIntGb);
                    // A non-blank result from the helper means the check failed, and that text is
                    // appended to the message.
                    if(!Util.isBlank(rootCheckResult)) {
                        String errorMsg = "服务器[" + upServerInfo.getMachineInfo().getIp() + "]根目录磁盘空间检测不通过(阈值:" + checkGendirSpaceGtIntGb + "GB)，" + rootCheckResult;
                        logger.error(errorMsg, errorMsg);
                        map.put(ip, errorMsg);
                    }
                }
            }
        }

        // 在对运维平台所在的主机器进行磁盘检测（如果已经判断过则本次不判断）
        try {
            // A final pass on the local machine's monitoring root always uses 20, whatever server
            // types were seen, and is skipped if that ip already has an error.
            String emonitorMasterIp = upMachineInfoManager.getLocalMachine().getIp();
            minDiskSpace = 20D;
            // 如果主机已经校验过即无需再次校验
            if(!map.containsKey(emonitorMasterIp)) {
                // For example, a reading of 15.0 adds an error under the local ip; any exception
                // in this pass is swallowed and the map is returned as it stands.
                Double emonitorMasterDiskSpace = DiskUtil.getFreeDiskSpace(GCONSTUClient.emonitorRootPath);
                if(emonitorMasterDiskSpace != null) {
                    if (emonitorMasterDiskSpace < minDiskSpace && emonitorMasterDiskSpace > 0) {
                        String errorMsg = "请检查服务器[" + emonitorMasterIp + "]运维平台路径:" + GCONSTUClient.emonitorRootPath + " 磁盘空间是否充足，检测到剩余空间为:" + emonitorMasterDiskSpace + "G，确保剩余空间大于" + minDiskSpace + "G !";
                        logger.error(errorMsg, errorMsg);
                        map.put(emonitorMasterIp, errorMsg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 在package下是否已经包含了pg文件
     * @param serverId
     * @param pluginId
     * @param params
     * @return 包含了返回true，不包含返回false
     * @throws Exception
     */
    public boolean checkPgAlreadyExsit(String serverId, String pluginId, Map<String, Object> params) throws Exception {
        // An unknown id throws from get(0) outside the try block, unlike the other failures here,
        // which all return false.
        UpServerInfo usi = upServerInfoManager.getServerInfosByID(serverId).get(0);
        String ip = usi.getMachineInfo().getIp();

        try {
            int isMonitorMaster = upMachineInfoManager.inMasterMonitor(usi.getMachineInfo().getId())?1:0;
            // The master is never checked and always reports false.
            if(isMonitorMaster == 1) {
                // 主节点不检测，默认返回false
                return false;
            }else {
                // The caller's params are forwarded to the agent unchanged.
                String resp = HttpClient.doPostSecurity("checkPgExsit", pluginId, ip, params, 889032704, 86400000);
                if(Util.isBlank(resp)) {
                    return false;
                }
                JSONObject json = JSON.parseObject(resp);
                // Only the exact string "1" means present; a missing field becomes "" and gives
                // false, so a failed call cannot be told apart from an absent file.
                if(Util.null2String(json.getString("pgExsit")).equals("1")) {
                    return true;
                }else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
        }
        return false;
    }

    /**
     * 对比微服务配置中的im数据库ip、端口号和e10连接数据库的ip、端口号是否一致（spring.datasource.url仅含一个ip:port且im配置仅含一个ip时才进行判断，否则忽略此校验）
     * @return
     * @throws Exception
     */
    public JSONObject compareImDbMsg(UpServerInfo usi) throws Exception {
        new UpDBUtils();

        // 校验的结果，是否通过
        boolean checkIpPortPass = true;

        // The Nacos lookup by server id supplies both the dataId and the spring.datasource.url
        // value.
        Map<String, String> connectionInfo = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", usi.getServerId()));

        // 获取对应实例的dataId
        String dataId = connectionInfo.get("dataId");
        // A missing dataId throws instead of returning a failed result.
        if(Util.isBlank(dataId)) {
            throw new Exception("未找到"+usi.getServerName()+"的dataId配置！");
        }
        // 获取dataId下key=weaver.im.driver.url的值
        String imUrl = Util.null2String(UpDBUtils.getSingleConfigByDataId_Upgrade(dataId, "weaver.im.driver.url"));

        // 获取对应实例的spring.datasource.url的值
        String emUrl = Util.null2String(connectionInfo.get("url"));

        uplogger.info("根据"+dataId+"中spring.datasource.url配置："+emUrl+"，weaver.im.driver.url配置："+imUrl+"进行数据库连接信息校验。");

        Set<String> ipList_im = new HashSet<String>();
        Set<String> ipPortList_im = new HashSet<String>();
        Set<String> ipPortList_em = new HashSet<String>();

        // 提取spring.datasource.url中所有的ip:port地址
        Pattern ipPortPattern = Pattern.compile("\\b(\\d{1,3}\\.){3}\\d{1,3}:\\d{1,5}\\b");
        Matcher matcherEm = ipPortPattern.matcher(emUrl);
        while (matcherEm.find()) {
            ipPortList_em.add(matcherEm.group());
        }
        // Exactly one distinct address is required; zero or several skip the comparison and leave
        // the result as passed.
        if(ipPortList_em.size() == 1) {
            // 待校验的ip:port
            String waitCheckIpPort = ipPortList_em.iterator().next();
            // 提取im的weaver.im.driver.url所有的ip
            String regex = "\\b(\\d{1,3}\\.){3}\\d{1,3}\\b";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcherIp_Im = pattern.matcher(imUrl);
            while (matcherIp_Im.find()) {
                ipList_im.add(matcherIp_Im.group());
            }
            // The IM URL must also yield exactly one distinct ip, otherwise the comparison is
            // skipped.
            if(ipList_im.size() == 1) {
                // 如果是仅存在一个ip的时候进行对比
                // im的ip
                String imIp = ipList_im.iterator().next();
                // 提取im的weaver.im.driver.url所有的端口号
                String urltmp = imUrl.replaceAll(regex, "");
                pattern = Pattern.compile("(=|:)\\d+");
                Matcher matcherPort_Im = pattern.matcher(urltmp);
                while (matcherPort_Im.find()) {
                    String port = matcherPort_Im.group();
                    ipPortList_im.add(imIp+port.replace("=", ":"));
                }
                // Every number after "=" or ":" becomes a candidate, and a match with any
                // candidate passes.
                if(!Util.isEmpty(ipPortList_im)) {
                    checkIpPortPass = ipPortList_im.contains(waitCheckIpPort);
                } else {
                    // 未解析出端口号时仅比较ip
                    checkIpPortPass = imIp.equals(waitCheckIpPort.split(":")[0]);
                }
            } else {
                uplogger.info("根据"+dataId+"中weaver.im.driver.url配置："+imUrl+"，未解析出ip的数量为"+ipList_im.size()+"，不做校验！");
            }
        } else {
            uplogger.info("根据"+dataId+"中spring.datasource.url配置："+emUrl+"，未解析出ip/port的数量为"+ipPortList_em.size()+"，不做校验！");
        }

        // A blank IM or datasource URL fails even though no comparison ran; with both present,
        // only a real mismatch fails.
        if(!checkIpPortPass || Util.isBlank(imUrl) || Util.isBlank(emUrl)) {
            String errorMsg = "连接E10数据库失败，检测到im数据库配置中的ip、端口号不一致！【weaver.im.driver.url配置信息为："
                    + (Util.isBlank(imUrl) ? "空的" : imUrl)
                    + "】，【spring.datasource.url配置信息为："
                    + (Util.isBlank(emUrl) ? "空的" : emUrl) +
                    "】，请检查数据库配置是否正常！";
            uplogger.info(errorMsg);
            return helper.failed(errorMsg);
        }
        return helper.successed("检测通过！");
    }

}
