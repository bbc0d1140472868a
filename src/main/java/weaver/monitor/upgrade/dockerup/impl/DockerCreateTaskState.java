/*
 * Implements the task-creation step of a container (docker or k8s) upgrade as one state of the
 * upgrade state machine. createTask runs a fixed chain of pre-upgrade checks: the eteams database,
 * reloading environment info, syncing the eb server id, confirming a container environment and
 * correcting its stored sign, and checking the container type. It then hands off to
 * createTask_docker for customer, encoding, sync, disk, image-environment and service-directory
 * checks. That method creates a new UpTask, reuses a pending one, or reports an unfinished task
 * with reconnect options. Afterwards an optional big-table scan is merged into the response, and
 * the upgradeMonitorRestart choice is stored on the resulting task.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import hotswap.HookUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.warn.TableSize;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DiskUtil;
import weaver.monitor.rule.common.warnCenter.DataBaseOpHelper;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * 创建任务
 */
public class DockerCreateTaskState extends DockerState {

    /**
     * Instance logger used for errors; step progress goes to the uplogger inherited from
     * DockerState.
     */
    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Synchronized on this state object, so two requests through the same instance cannot both see
     * an empty task set and each create a task.
     */
    @Override
    public synchronized JSONObject createTask(HttpServletRequest request) {
        // Both values come from request attributes, not request parameters; upgradeMonitorRestart
        // is read with "0" as its fallback and is only applied at the very end.
        String containerType = Util.null2String(request.getAttribute("containerType"));
        String upgradeMonitorRestart = Util.null2String(request.getAttribute("upgradeMonitorRestart"), "0");
        // 检测eteams数据库
        try {
            // The eteams database test is skipped only when disableExecuteSql is exactly "1"; a
            // missing setting becomes "" and the test still runs.
            String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");
            if(!"1".equals(disableExecuteSql))UpDBHelper.testEteamsDb();
            // 重新加载环境信息
            uplogger.info("开始加载环境信息");
            // Environment info must be reloaded before createTask_docker reads TaskManager.envInfo
            // for the customer id; any failure here aborts task creation.
            TaskManager.reloadEnvInfo();
            uplogger.info("加载环境信息完成");
        } catch (Exception e) {
            e.printStackTrace();
            return failed("无法加载环境信息，创建任务失败，错误信息：" + e.getMessage());
        }
        // 修复eb服务器编码
        try {
            uplogger.info("开始检测服务器编码",true);
            JsonResponse jsonResponse = ServiceUtil.syncEbServerId();
            // A null response counts as success; only a non-null response that reports failure
            // stops task creation.
            if(jsonResponse!=null && !jsonResponse.isSuccess())
            {
                return failed("修复eb数据失败,错误信息："+jsonResponse.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("修复eb数据异常,错误信息："+e.getMessage());
        }

        // With withJar set, the dockerServer directory check is skipped and only logged; otherwise
        // a missing dockerServer directory means this is not a container environment.
        if(PlatformConfigHelper.withJar)
        {
            LogUtil.writeLog("docker", "", "信创环境不检查versionUpgrade目录");
        }else{
            File dockerServerFile = new File(GCONSTUClient.dockerServer);
            if(!dockerServerFile.exists())
            {
               return failed("非容器化环境不允许执行容器化升级操作！请进入非容器升级菜单进行升级！");
            }
        }

        // 校验容器化环境标识正确性
        String envSign = StrUtil.emptyToDefault(PropUtil.getProperties(ConfigPath.UPGRADE_SETTING, "containerType"), "no-container");
        File file = new File(ConfigPath.DOCKER_SERVER_PATH);
        // A missing or "no-container" sign (case-insensitive) combined with an existing
        // DOCKER_SERVER_PATH is inconsistent, so the sign is rewritten to "k8s". The request still
        // fails, and the message asks for a platform restart.
        if ("no-container".equalsIgnoreCase(envSign)){
            if (file.exists()) {
                PropUtil.putSafeProperties(ConfigPath.UPGRADE_SETTING,"containerType", "k8s");
                return failed("当前环境标识错误，请手动重启运维平台修正");
            }
        }
        // Runs before the type check, so it is initialized even when the container type is then
        // rejected.
        HookUtil.initialize();
        // Only the docker and k8s keys are accepted; createTask_docker serves both.
        if(!ContainerTypeEnum.DOCKER.getKey().equals(containerType) && !ContainerTypeEnum.K8S.getKey().equals(containerType)) {
            JSONObject errJson = failed("未识别的升级类型");
            return errJson;
        }
        JSONObject resJson = createTask_docker(request);
        /// 大表检测
        String closeBigTableCheck = UpSettingEnum.CLOSE_BIG_TABLE_CHECK.getPropVal("0");
        // Unless CLOSE_BIG_TABLE_CHECK is "1", the scan runs even when resJson is a failure, and
        // its rows are added to whatever resJson holds. Scan exceptions are only logged, so they
        // never block the result.
        if(!"1".equals(closeBigTableCheck))
        {
            try {
                JSONObject res = checkAllServerTableSizeGtN();
                if(res.getIntValue("status")!=1)
                {
                    resJson.put("bigTableCheckInfo",res.get("bigTableCheckInfo"));
                    resJson.put("bigTableCheckInfoColumns",res.get("bigTableCheckInfoColumns"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("大表检测出现异常："+e.getMessage());
            }
        }
        // Only responses carrying "taskId" (new or reused task) find a task; failure responses,
        // including reconnect ones that use "reconnectTaskId", look up an empty id, and nothing is
        // stored.
        UpTask upTask = taskManager.getUpTaskByTaskId(Util.null2String(resJson.getString("taskId")));
        if (upTask!=null){
            upTask.setUpgradeMonitorRestart(upgradeMonitorRestart);
        }
        return resJson;
    }

    /**
     * Runs its checks in order and returns the first failure. If all pass, it branches on how many
     * unfinished tasks existed when the method started: zero creates a task, one is reused or
     * reported, more is an error.
     */
    private JSONObject createTask_docker(HttpServletRequest request) {

        String containerType = Util.null2String(request.getAttribute("containerType"));
        String reconnectUpgradeCode = Util.null2String(request.getAttribute("reconnectUpgradeCode"));
        Set<UpTask> taskSet = TaskManager.getAllTaskByType(null);

        try {
            // 读取客户信息
            if (Util.isBlank(TaskManager.envInfo.getCustomerId())) {
                return failed("无法获取客户信息，请检查license是否正常！");
            }
        }catch(Exception e) {
            e.printStackTrace();
            logger.error("",e);
        }

        // 检测服务器编码
        try {
            List<String> lines = ScanForSystemIssues.detectServerEncoding();
            // Every line reported by the encoding scan is joined with commas into one failure
            // message; an exception from the scan is logged and does not block.
            if (!CollectionUtils.isEmpty(lines)) {
                return failed(ArrayUtil.join(lines.toArray(),",").trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("服务器编码检测失败："+e.getMessage());
        }
        // 文件同步中时不允许升级
        String syncFlag = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,"syncFlag");
        // Only the exact value "1" blocks; a missing syncFlag lets the upgrade proceed.
        if (Objects.equals(syncFlag,"1")) {
            return failed("文件同步中，请同步结束后重新升级");
        }
        List<UpServerInfo> e10ServerInfoList ;
        // 校验存储空间
        try {
            // Any exception here returns a failure, so e10ServerInfoList is always assigned once
            // execution passes this block.
            e10ServerInfoList = upServerInfoManager.getE10ServerInfoList();
            // 校验docker目录存储空间

            String dockerRoot = ContainerUtil.ScanDockerRoot();
            if (!StrUtil.isEmpty(dockerRoot)) {
                Double freeDiskSpace = DiskUtil.getFreeDiskSpace(dockerRoot);
                //每台服务器至少要1.5G空间
                int size = e10ServerInfoList.size();
                // The effective minimum is the larger of 1.5 GB per server and 5 GB: 2 servers
                // need 5 GB because of the floor, while 4 servers need 6 GB. An empty docker root
                // skips both checks.
                if (freeDiskSpace < size * 1.5D) {
                    return failed(dockerRoot +"："+ "Docker 存储空间不足");
                }
                if (freeDiskSpace < 5D) {
                    return failed(dockerRoot +"："+ "Docker 存储空间不足");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed(e.getMessage());
        }
        // Without withJar, the image build environment is prepared and stray
        // front/nginx/build/build or front/nginx/build/nginx directories fail the check. With
        // withJar, only the docker connection is checked.
        if (!PlatformConfigHelper.withJar) {
            try {
                ContainerUtil.prepareImageBuildEnvironment();
                //检测 build/build和build/nginx目录是否存在,如果存在则为不正常，因为文件应该同步至nginx目录
                String errorFile1 = ConfigPath.DOCKER_SERVER_PATH+"front"+ File.separator+"nginx"+File.separator+"build"+File.separator+"build";
                String errorFile2 = ConfigPath.DOCKER_SERVER_PATH+"front"+ File.separator+"nginx"+File.separator+"build"+File.separator+"nginx";
                if (new File(errorFile1).exists()) {
                    return failed(errorFile1+" 文件存在异常");
                }
                if (new File(errorFile2).exists()) {
                    return failed(errorFile2 + " 文件存在异常");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failed(e.getMessage());
            }
        }else
        {
            // 校验docker链接是否正常
            try {
                ContainerUtil.checkConnection();
            }catch(Exception e)
            {
                return failed(e.getMessage());
            }
        }

        // 校验环境是否完整
        String checkServerFile = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "checkServerFile"), "1");
        if ("1".equals(checkServerFile)) {
            List<String> list = new ArrayList<>();
            assert e10ServerInfoList != null;
            // Each server whose project name does not contain "leveldb" must have a directory
            // dockerServer + projectName; missing ones are collected by server name.
            e10ServerInfoList.stream().filter(f->!f.getProjectName().contains("leveldb")).forEach(upServerInfo -> {
                String projectName = upServerInfo.getProjectName();
                String serverPath = GCONSTUClient.dockerServer + projectName;
                String serverName = upServerInfo.getServerName();
                File file = new File(serverPath);
                if (!file.exists()) {
                    list.add(serverName);
                }
            });

            boolean buildExist = new File(GCONSTUClient.dockerServer + "build").exists();
            boolean frontExist = new File(GCONSTUClient.dockerServer + "front").exists();
            // 如果前端文件没有规范至更新，则进行更新, 更新至nginx目录
            if (buildExist && !frontExist) {
                FileUtil.mkdir(GCONSTUClient.dockerServer  +"front"+ File.separator+"nginx");
                FileUtil.move(new File(GCONSTUClient.dockerServer  +"build"), new File(GCONSTUClient.dockerServer  +"front"+ File.separator+"nginx"), true);
            }

            // A missing front/nginx/build is reported as "e10-front"; all missing names are
            // returned together in one failure.
            if (!new File(GCONSTUClient.dockerServer + "front"+File.separator+"nginx"+File.separator+"build").exists()) {
                list.add("e10-front");
            }
            if (!CollectionUtils.isEmpty(list)) {
                return failed("检测到环境缺少以下docker服务："+list+"请联系开发人员处理");
            }
        }

        // With no unfinished task, a new one is created with the requested container type and the
        // caller's IP, and its id is returned as a success.
        if (taskSet.size() == 0) {
            UpTask upTask = taskManager.createUpTask();
            upTask.setContainerType(ContainerTypeEnum.DOCKER.getKey().equals(containerType) ? ContainerTypeEnum.DOCKER : ContainerTypeEnum.K8S);
            upTask.setIp(Util.null2String(UpHelper.getRequestIp(request)));
            JSONObject resObj = successed("升级前检查完成!");
            resObj.put("taskId", upTask.getTaskId());
            return resObj;
        } else if (taskSet.size() == 1) {
            // 判断当前任务是否处于创建任务或开始升级步骤
            UpTask upTask = new ArrayList<>(taskSet).get(0);
            JSONObject resObj;
            // A task still at CREATE_TASK or START_UPGRADE is reused and its id returned, so
            // repeating the request does not create a second task.
            if (upTask.getStatus() == Status.CREATE_TASK || upTask.getStatus() == Status.START_UPGRADE) {
                resObj = successed("升级前检查完成!");
                resObj.put("taskId", upTask.getTaskId());
            } else {
                // Reconnect is allowed when the request IP equals the task's in-memory IP, or when
                // the supplied code matches the encryption of dbTaskIp concatenated with the task
                // id (no separator). dbTaskIp prefers the last persisted task's IP and keeps the
                // in-memory IP if that read throws.
                String requestIp = UpHelper.getRequestIp(request);
                String dbTaskIp = upTask.getIp();
                try {
                    UpTaskDo upTaskDo = new UpTaskMapper().getLastOne();
                    dbTaskIp = upTaskDo.getIp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if ((!Util.isBlank(requestIp) && upTask.getIp().equals(requestIp)) || (!Util.isBlank(reconnectUpgradeCode) && SecurityHelper.encrypt("RECONNECT_CODE_KEY_PLACEHOLDER",dbTaskIp+upTask.getTaskId()).equals(reconnectUpgradeCode))) {
                    // An authorized caller can jump to the task (reconnectUpgradeFlag 1) only when
                    // the container type matches; otherwise flag 0 is returned with the task id.
                    if (upTask.getContainerType().getKey().equals(containerType)) {
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "是否需要跳转到该任务继续升级？");
                        resObj.put("reconnectUpgradeFlag",1);
                        resObj.put("reconnectTaskId",upTask.getTaskId());
                    } else {
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "无法从当前页面接回！");
                        resObj.put("reconnectUpgradeFlag",0);
                        resObj.put("reconnectTaskId",upTask.getTaskId());
                    }
                } else {
                    // An unauthorized caller of the same container type is offered the
                    // reconnect-code button; a different type gets a plain failure.
                    if (upTask.getContainerType().getKey().equals(containerType)) {
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "暂时无法进行升级，如果需要强制接回未升级完成的任务，并继续升级，请在历史升级菜单中下载接回码，填入下方框中，点击“接回码升级”按钮，继续升级!");
                        resObj.put("showReconnectUpgradeCodeBtn",1);
                    } else {
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "无法从当前页面接回！");
                    }
                }
                // Every single-task failure carries the task's current step key.
                resObj.put("currentStep",upTask.getStatus().getKey());
            }
            return resObj;
        } else {
            // 存在多个未完成的升级任务
            String msg = "当前服务有" + taskSet.size() + "个未完成的升级任务正在处理！系统升级存在异常，请联系管理员进行排查";
            return failed(msg);
        }
    }

    public JSONObject checkAllServerTableSizeGtN() {

        try {
            // The threshold defaults to "50" and is rounded up, so "12.3" becomes 13. A
            // non-numeric value throws, is rethrown, and createTask only logs it.
            String checkTableSizeGtNgb = UpSettingEnum.CHECK_TABLES_SIZE_GT_NGB.getPropVal("50");
            double number = Double.parseDouble(checkTableSizeGtNgb);
            double roundedNumber = Math.ceil(number);
            int gtNgb = (int) roundedNumber;// 获取大表
            // An empty result passes; otherwise the failure carries the table list and the column
            // definitions needed to display it.
            List<TableSize> list = DataBaseOpHelper.checkEcTableSizeGtN4Upgrade(gtNgb);
            if (Util.isEmpty(list)) {
                return successed("数据库大表检测通过");
            }
            JSONObject resJson = failed("数据库大表检测不通过");
            resJson.put("bigTableCheckInfo",list);
            resJson.put("bigTableCheckInfoColumns",getBigTableCheckInfoColumns());
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds three display columns, each 20% wide, keyed tableName, tableSchema and sizeGb.
     */
    public static JSONArray getBigTableCheckInfoColumns(){
        JSONArray coloums = new JSONArray();
        UpHelper.addColoum("表名","tableName","20%",coloums);
        UpHelper.addColoum("库名","tableSchema","20%",coloums);
        UpHelper.addColoum("大小（GB）","sizeGb","20%",coloums);
        return coloums;

    }

    /**
     * Operations that belong to other upgrade steps are not handled in the create-task state; each
     * such override returns null.
     */
    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    /**
     * upgradeSuccess, like the other step operations above, returns null in this state.
     */
    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
