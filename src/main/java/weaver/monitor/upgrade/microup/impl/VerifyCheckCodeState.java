/*
 * Verifies the check code of an upgrade task's first uploaded package. On success it unpacks that
 * package into a shared temp directory and parses it into per-service detail records, jar
 * add/delete lists and a version map. verifyCheckCode drives the flow: it calls
 * fillPackageFileInfoNew once per package, guarded by the checkpass flag, and that method calls
 * fillServiceVersion for each version folder. It then looks for a newer bundled
 * operations-platform package and reports it through emonitorUpdate. uploadPackage and
 * weaverPackageUpNext only move the task status and delegate. A single shared instance and a
 * synchronized parse method keep extractions one at a time.
 */
package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;

import weaver.monitor.infracore.util.JarUpgradeSemanticUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.monitorX.bean.MonitorVersionDTO;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.MonitorVersionUtils;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileDetailMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpBatchStateHandler;
import weaver.monitor.upgrade.microup.ZipLinuxUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;

/**
 * @title: 校验校验码
 */
public class VerifyCheckCodeState extends State {
        /**
         * The private constructor and the static instance below make every caller share one
         * object. Because of that, the synchronized fillPackageFileInfoNew serialises all package
         * parsing across requests, and the shared temp directory it works in depends on this.
         */
        private VerifyCheckCodeState() {

        }

        private static VerifyCheckCodeState instance = new VerifyCheckCodeState();

        public static VerifyCheckCodeState getInstance() {
                return instance;
        }

        private static Logger logger = LogManager.getLogger(VerifyCheckCodeState.class);
        private UpMicroServerManager umsm = new UpMicroServerManager();

        /**
         * Not handled in this state; returns null.
         */
        @Override
        public JSONObject createTask(HttpServletRequest request) {
                return null;
        }

        @Override
        public JSONObject startUpgrade(HttpServletRequest request) {
                return null;
        }

        @Override
        public JSONObject stopUpgrade(HttpServletRequest request) {
                return null;
        }

        /**
         * taskId is read from a request attribute, so the caller must set it first. A blank id, or
         * an id with no live task, ends in a failed response before any status change.
         */
        @Override
        public JSONObject uploadPackage(HttpServletRequest request) {
                String taskId = (String) request.getAttribute("taskId");
                if (Util.isBlank(taskId)) {
                        return failed("未找到要升级的任务!");
                }
                UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
                if (upTask == null) {
                        return failed("后台未找到本次升级的进程,请重新升级!");
                }

                // Moves the task from whatever status it holds to UPLOAD_PACKAGE before
                // delegating, so the batch handler sees the task already in the upload stage. The
                // shared UpBatchStateHandler instance then builds the response.
                TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);
                UpBatchStateHandler handler = UpBatchStateHandler.getInstance();
                return handler.uploadPackage(request);
        }

        /**
         * Same guard and status move as uploadPackage, including the UPLOAD_PACKAGE target status,
         * then hands off to the handler's next-step logic.
         */
        @Override
        public JSONObject weaverPackageUpNext(HttpServletRequest request) {
                String taskId = (String) request.getAttribute("taskId");
                if (Util.isBlank(taskId)) {
                        return failed("未找到要升级的任务!");
                }
                UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
                if (upTask == null) {
                        return failed("后台未找到本次升级的进程,请重新升级!");
                }

                TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);
                UpBatchStateHandler handler = UpBatchStateHandler.getInstance();
                return handler.weaverPackageUpNext(request);
        }

        /**
         * Checks only the first entry of checkPackageInfo, and only against the task's first
         * package. On the first pass it then parses that package and checks for a bundled platform
         * update. The response data is a one-element array holding pgCode, checkStatus (0 or 1)
         * and info. The early returns for a missing task, an empty pgCode or a parse failure carry
         * no data.
         */
        @Override
        public JSONObject verifyCheckCode(HttpServletRequest request) {
                //只取第一个校验码进行校验
                String taskId = (String) request.getAttribute("taskId");
                // Any value other than "1" sends the code through packageUtil.checkCode, including
                // a missing attribute, which defaults to "0".
                String notNeedVerifyCheck = Util.null2String(request.getAttribute("notNeedVerifyCheck"), "0");

                //拿到任务的websocket,用于返回消息
                UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
                if (upTask == null) {
                        return failed("后台未找到本次升级的进程,请重新升级!");
                }
                JSONArray jsonArray = new JSONArray();
                // Progress messages go out on the task's own websocket, which is used below
                // without a null check, so the task must have one attached.
                WebSocketUtil webSocket = upTask.webSocket;

                // The attribute is a JSON array string. It is re-serialised and parsed as a list
                // of objects so that get(0) yields a JSONObject. An empty array makes get(0) throw
                // IndexOutOfBoundsException, which is not caught in this method.
                JSONArray checkPackageArray = JSON.parseArray(Util.null2String(request.getAttribute("checkPackageInfo")));
                JSONObject o = JSON.parseObject(checkPackageArray.toJSONString(), new TypeReference<List<JSONObject>>() {
                }, new Feature[0]).get(0);
                boolean existCheckError = false;//校验出现问题

                String pgCode = Util.null2String(o.getString("pgCode"));
                // Spaces are removed before checking, so "AB12 CD34" is checked as "AB12CD34";
                // null becomes an empty string.
                String checkCode = Util.null2String(o.getString("checkCode")).replaceAll(" ", "");
                // The package is taken from the task's own list, not looked up by the request's
                // pgCode. That pgCode is only tested for emptiness below and echoed back in the
                // result.
                UpPackageFile upPackage = upTask.getUpgradePackages().get(0);
                String pgFileName = upPackage.getPgFileName();
                String verifyStepLog = "开始校验补丁包 " + pgFileName + "(" + upPackage.getPgCode() + ")";
                uplogger.info(verifyStepLog, true);
                // The first websocket message announces the start of the check. It reuses
                // wsMsgBody, which the empty-code branch changes again for its failure text.
                WSMsgBody wsMsgBody = new WSMsgBody().change("校验补丁包", verifyStepLog, null, null, null);
                webSocket.send(wsMsgBody, UpTask.targetPage, 20L, true);
                // An empty pgCode fails before any check runs. The websocket gets the failure
                // text, and the caller gets a failed response without a data array.
                if ("".equals(pgCode)) {
                        webSocket.send(wsMsgBody.change("校验补丁包", "校验码或补丁包码为空，校验失败!"), UpTask.targetPage, 20L, true);
                        return failed("校验码为空，校验失败!");//直接返回校验失败
                }
                // 免校验标识为1时直接通过校验
                JSONObject json_check = new JSONObject();
                // json_check is the single entry returned in data. pgCode is set now, and
                // checkStatus and info are added once the result is known.
                json_check.put("pgCode", pgCode);
                JSONObject obj;
                // With the exemption flag, packageUtil.checkCode is skipped and a success result
                // takes its place, so only a non-"1" flag can produce a check failure.
                if (notNeedVerifyCheck.equals("1")) {
                        obj = successed("校验成功");
                        uplogger.info("补丁包：" + pgFileName + "符合免校验的条件，直接通过，校验完成", true);
                } else {
                        obj = packageUtil.checkCode(upPackage, checkCode);
                        uplogger.info("补丁包：" + pgFileName + "校验完成", true);
                }
                //拿到升级包大小并设置到升级包中
                File upgFile = new File(upPackage.getPgFullPath());
                // The length is filled only when it is unset (zero or negative) and the file
                // exists. fillPackageFileInfoNew prints this length in its size message, so
                // 52428800 bytes shows there as 50MB.
                if (upPackage.getPglength() <= 0 && upgFile.exists()) {
                        upPackage.setPglength(upgFile.length());
                }
                // Status 0 in the check result is the only failure signal; any other value is a
                // pass. On a pass, the request's check code is stored on the package only when it
                // is non-blank, so an exempted empty code leaves the stored one unchanged.
                if (obj.getIntValue("status") == 0) {
                        existCheckError = true;
                        json_check.put("checkStatus", 0);
                        json_check.put("info", obj.getString("message"));
                } else {
                        json_check.put("checkStatus", 1);
                        json_check.put("info", "校验通过");
                        if (!Util.isBlank(checkCode)) {
                                upPackage.setCheckCode(checkCode);
                        }
                        //处理校验通过的补丁包的解析必要信息
                        if (upPackage.getCheckpass() == 0) {//补丁包未被解析过
                                // This block runs only while checkpass is 0, meaning the package
                                // has not been unpacked and parsed yet. After a successful parse
                                // the flag becomes 1, so later verify calls skip the costly
                                // extraction. If parsing throws, the flag stays 0 and the next
                                // call retries. The failed response carries the exception message,
                                // or the text "null" when that message is null.
                                long startTime1 = new Date().getTime();
                                try {
                                        uplogger.info("开始填充补丁包信息", true);
                                        fillPackageFileInfoNew(upPackage, taskId);
                                        uplogger.info("填充补丁包信息完成", true);
                                } catch (Exception e) {
                                        logger.error("", e);
                                        return failed(e.getMessage() + "");
                                }
                                // Logs the parse duration in milliseconds, measured from
                                // startTime1.
                                logger.info("======================================================填充信息时间spendTime:" + ((new Date().getTime()) - startTime1) + "=====devx");
                                upPackage.setCheckpass(1);//更新解析完的状态值
                        }
                }

                //给前端返回校验结果
                jsonArray.add(json_check);
                JSONObject resJson;
                if (existCheckError) {
                        // The failure response appends the check's own message to the fixed
                        // prefix, and data still carries json_check with checkStatus 0.
                        resJson = failed("补丁包校验失败," + obj.getString("message"));
                } else {
                        resJson = successed("补丁包校验成功!");
                        // After a passing check, every package of the task is examined, not only
                        // the verified one. For each, it looks for the bundled platform update zip
                        // whose path the parse step stored in emonitorUpgPath.
                        try {
                                for (UpPackageFile upg : upTask.getUpgradePackages()) {
                                        // Both the current platform version and the version cut
                                        // from the package file name go through pickUpVersionStr,
                                        // so compareVersion sees them in the same format.
                                        String emonitorUpgPath = upg.getEmonitorUpgPath();
                                        // 当前运维平台版本
                                        String curEmonitorVersion = VersionUtil.pickUpVersionStr(MonitorAgentService.getMonitorNewVersionLog().getVersion());
                                        // 升级包中的版本
                                        String upgEmonitorVersion = "";
                                        // 指定要更新的目标路径
                                        String targetPath = GCONSTUClient.emonitorRootPath + "app" + File.separator + "updateMasterAndAgent" + File.separator;
                                        // 升级包文件
                                        File emonitorPackage = null;
                                        // A blank path or an absent file leaves upgEmonitorVersion
                                        // empty, and the else-if below then offers no update for
                                        // that package.
                                        if (!Util.isBlank(emonitorUpgPath)) {
                                                emonitorPackage = new File(emonitorUpgPath);
                                                if (emonitorPackage.exists()) {
                                                        upgEmonitorVersion = VersionUtil.pickUpVersionStr(emonitorPackage.getName());
                                                }
                                        }
                                        // 获取运维平台最新版本
                                        MonitorVersionDTO version = MonitorVersionUtils.getVersion();
                                        // The online latest version is fetched so it can be logged
                                        // next to the current and packaged versions.
                                        String latestVersion = version.getLatestVersion();
                                        uplogger.info("当前版本：" + curEmonitorVersion + "，升级包版本：" + upgEmonitorVersion + "，最新版本：" + latestVersion, true);
                                        // 忽略在线最新版本，仅按升级包内版本判断
                                        latestVersion ="";
                                        if (!StrUtil.isEmpty(latestVersion)) {
                                                boolean curVerMoreThanOLVer = VersionUtil.compareVersion(curEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0;
                                                boolean hasLocalVer = !StrUtil.isEmpty(upgEmonitorVersion);
                                                boolean curVerMoreThanLocalVer = VersionUtil.compareVersion(curEmonitorVersion, upgEmonitorVersion) >= 0;

                                                if ((curVerMoreThanOLVer && !hasLocalVer) || (curVerMoreThanOLVer && curVerMoreThanLocalVer)) {
                                                        break;
                                                } else if (!StrUtil.isEmpty(upgEmonitorVersion)) {
                                                        boolean localVerMoreThanOLVer = VersionUtil.compareVersion(upgEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0;
                                                        if (localVerMoreThanOLVer) {
                                                                emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false);
                                                        } else {
                                                                emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true);
                                                        }
                                                } else {
                                                        emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true);
                                                }
                                        } else if (!StrUtil.isEmpty(upgEmonitorVersion)) {
                                                // The test is strictly greater, so an equal packaged
                                                // version offers no update. If compareVersion ranks
                                                // 1.0.6 above 1.0.5, a packaged 1.0.6 over a current
                                                // 1.0.5 is staged with isOnline false.
                                                boolean localVerMoreThanCurVer = VersionUtil.compareVersion(upgEmonitorVersion, curEmonitorVersion) > 0;
                                                if (localVerMoreThanCurVer) {
                                                        // Each qualifying package calls emonitorUpdate on
                                                        // the same resJson. When several qualify, the keys
                                                        // written by the last one are what the caller
                                                        // receives.
                                                        emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false);
                                                }
                                        }
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception while comparing or staging turns the response into
                                // a failure, even though the check passed and checkpass is already
                                // 1.
                                resJson = failed("更新运维平台检测失败！");
                        }
                }
                // data is attached to whichever response was chosen, so both pass and fail results
                // carry the single-entry check array.
                resJson.put("data", jsonArray);
                return resJson;
        }

        /**
         * Adds the update prompt to resJson. With isOnline false, the packaged zip is copied into
         * targetPath after a forced delete there, and its file name is returned. With isOnline
         * true, only the target version is returned. Both paths set needUpgradeEmonitor to "1" and
         * a menu permission. Exceptions from the file steps reach verifyCheckCode's catch.
         */
        private static void emonitorUpdate(JSONObject resJson, File emonitorPackage, String newEmonitorVersion, String curEmonitorVersion, String targetPath, boolean isOnline) throws Exception {
                // 运维平台更新弹窗文案
                if (!isOnline) {
                        UpFileUtil.deleteFileWithForce(targetPath, false);
                        UpFileUtil.copyFile(emonitorPackage, new File(targetPath + emonitorPackage.getName()));
                        resJson.put("emonitorPackageName", emonitorPackage.getName());
                } else {
                        resJson.put("version", newEmonitorVersion);
                }
                // The prompt shows both versions with a leading V; for current 1.0.5 and new 1.0.6
                // it reads V1.0.5 and V1.0.6.
                resJson.put("upgradeEmonitorVerifyMessage", "当前运维平台版本为：V" + curEmonitorVersion + "，即将升级到运维平台新版本：V" + newEmonitorVersion + "。点击“确定”即跳转到运维平台自动升级页面。期间会自动重启运维平台，请知悉！");
                resJson.put("needUpgradeEmonitor", "1");
                // The task collection is copied into a list and its first element decides the
                // permission, so which task counts depends on getAllTask's order. An empty
                // collection makes get(0) throw. isPreUpgrade 1 selects the pre-upgrade page; any
                // other value selects the normal server-upgrade page.
                List<UpTask> allTask = new ArrayList<>(TaskManager.getAllTask());
                UpTask upTask = allTask.get(0);
                //按升级类型返回对应页面的菜单权限
                if (upTask.getIsPreUpgrade() == 1) {
                        resJson.put("monitorMenuPerms","upgradeCenter:home:preServerUpgrade");
                } else {
                        resJson.put("monitorMenuPerms","upgradeCenter:home:serverUpgrade");
                }
        }

        /* 解压并解析补丁包信息 */
        public synchronized void fillPackageFileInfoNew(UpPackageFile upg, String taskId) throws Exception {
                // Collects version info keyed by service name across all server directories of the
                // package. It is handed to upg after each service and extended at the end with
                // servers hosted on the ebuilder runtime.
                Map<String, UpPackageFile.UpPackageVersion> packageVersionMap = new HashMap<>();
                // This decrypted archive is what gets extracted. For SDK packages it is also
                // deleted and rebuilt from the rewritten directory.
                String decryptPgPath = upg.getDecryptPgFullPath();

                // One mapper writes a detail record for every service name found in the package.
                UpPackageFileDetailMapper upfdm = new UpPackageFileDetailMapper();


                //解析wes放在temp下
                try {
                        // The directory ecology_<pgCode> in the temp path marks a package already
                        // extracted. When it is absent, the temp path holds another package's
                        // files or nothing. An existing temp path is renamed with a millisecond
                        // suffix and deleted on a background thread so this request does not wait
                        // for the delete. The path is then recreated, and the same marker test
                        // below decides whether to extract.
                        if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {//该包码的解析目录不存在,需要清理临时目录
                                String unzipVersionTempPath_waitDelete = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath) + System.currentTimeMillis();
                                if (new File(GCONSTUClient.unzipVersionTempPath).exists()) {
                                        UpFileUtil.renameFile(GCONSTUClient.unzipVersionTempPath, unzipVersionTempPath_waitDelete);
                                        Thread deleteThread = new Thread(() -> {
                                                try {
                                                        UpFileUtil.deleteFileWithForce(unzipVersionTempPath_waitDelete, true);
                                                } catch (Exception e) {
                                                        e.printStackTrace();
                                                }
                                        });
                                        deleteThread.start();
                                }
                                File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath);
                                unzipVersionTemp.mkdirs();
                                // The recreated directory must be empty; leftover entries stop
                                // parsing so files from two packages are never mixed.
                                if (unzipVersionTemp.list().length > 0) {
                                        throw new Exception("删除解析版本临时目录失败！");
                                }

                        }
                } catch (Exception e) {
                        e.printStackTrace();
                        // A cleanup failure is rethrown with a prefix and the original message.
                        // verifyCheckCode returns that text as its failure.
                        throw new Exception("删除解析版本临时目录异常！" + e.getMessage());
                }
                //判断该包码下的目录是否存在,不存在即需要重新解压
                if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {
                        boolean useCommand = !UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1");
                        uplogger.info("开始解压补丁包：" + upg.getPgFileName());
                        
                        // 使用固定大小的线程池管理线程
                        ExecutorService executor = Executors.newFixedThreadPool(2);
                        
                        // 使用AtomicBoolean跟踪解压状态
                        AtomicBoolean isUnzipComplete = new AtomicBoolean(false);
                        // A two-thread pool runs the extraction and a progress logger side by
                        // side. These flags are written by the extraction task and read by the
                        // logger, so they are atomic to be seen across threads.
                        AtomicBoolean unzipError = new AtomicBoolean(false);
                        
                        try {
                                // 提交解压任务
                                Future<?> unzipFuture = executor.submit(() -> {
                                        // The length is in bytes and divided with integer
                                        // arithmetic, so 1572864 bytes shows as 1MB.
                                        String sizeInfo = "大小：" + upg.getPglength() / 1024 / 1024 + "MB";
                                        try {
                                                // Extraction falls back in order: the system command
                                                // through ZipLinuxUtil, then zip4j, then ZipUtils.
                                                // Setting USE_JAVA_UNZIP to "1" throws here, so
                                                // zip4j is tried first. Only when all three fail is
                                                // unzipError set and the task ended with a
                                                // RuntimeException.
                                                if (UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1")) {
                                                        throw new Exception("配置文件强制要求使用非命令来解压");
                                                }
                                                uplogger.info("开始解压（command）补丁包：" + upg.getPgFileName(), true);
                                                new ZipLinuxUtil();
                                                // All three methods extract into the temp path
                                                // itself, not into a per-package folder. The
                                                // package's top-level directory is renamed to the
                                                // marker name afterwards.
                                                ZipLinuxUtil.unzip(decryptPgPath, GCONSTUClient.unzipVersionTempPath);
                                                isUnzipComplete.set(true);
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                                uplogger.info("解压（command）抛出异常，异常信息：" + e.getMessage(), true);
                                                try {
                                                        uplogger.info("开始解压（zip4j）补丁包：" + decryptPgPath + sizeInfo, true);
                                                        // The zip4j handle is closed in finally, so a failed
                                                        // extraction does not keep the archive open while
                                                        // ZipUtils retries it.
                                                        ZipFile f = new ZipFile(decryptPgPath);
                                                        try {
                                                                f.extractAll(GCONSTUClient.unzipVersionTempPath);
                                                        } finally {
                                                                f.close();
                                                        }
                                                        isUnzipComplete.set(true);
                                                } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        uplogger.info("解压（zip4j）抛出异常，异常信息：" + ex.getMessage(), true);
                                                        try {
                                                                uplogger.info("开始解压（ZipUtils）补丁包：" + decryptPgPath + sizeInfo, true);
                                                                File f = new File(decryptPgPath);
                                                                ZipUtils.unzip(f, GCONSTUClient.unzipVersionTempPath);
                                                                isUnzipComplete.set(true);
                                                        } catch (Exception e1) {
                                                                e1.printStackTrace();
                                                                uplogger.info("解压（ZipUtils）抛出异常，异常信息：" + e1.getMessage(), true);
                                                                unzipError.set(true);
                                                                // This exception ends the extraction task.
                                                                // unzipFuture.get() rethrows it as an
                                                                // ExecutionException, which the outer catch wraps
                                                                // again.
                                                                throw new RuntimeException(e1);
                                                        }
                                                }
                                        }
                                        uplogger.info("解压补丁包已完成");
                                        // Reached only after one of the three methods succeeded;
                                        // mode 775 is applied recursively to the whole temp path.
                                        UpFileUtil.addRChmod(GCONSTUClient.unzipVersionTempPath, "775");
                                });
                                
                                // 提交定时统计任务
                                Future<?> sizeLoggerFuture = executor.submit(() -> {
                                        // Polls every five seconds until extraction completes,
                                        // fails or the thread is interrupted. For example,
                                        // 157286400 bytes extracted so far is logged as 150.00MB.
                                        // After extraction, cancel(true) on this future interrupts
                                        // the loop.
                                        while (!Thread.currentThread().isInterrupted() && !isUnzipComplete.get() && !unzipError.get()) {
                                                try {
                                                        if (new File(GCONSTUClient.unzipVersionTempPath).exists()) {
                                                                long directorySize = FileUtils.sizeOfDirectory(new File(GCONSTUClient.unzipVersionTempPath));
                                                                uplogger.info("已解压出：" + String.format("%.2f", (double) directorySize / (1024 * 1024)) + "MB");
                                                        }
                                                        TimeUnit.SECONDS.sleep(5);
                                                } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                        // The interrupt usually comes from cancel(true)
                                                        // while sleeping. The flag is restored and the loop
                                                        // left, so shutdown does not wait on a sleeping
                                                        // thread.
                                                        Thread.currentThread().interrupt();
                                                        uplogger.info("统计线程被中断：" + e.getMessage());
                                                        break;
                                                } catch (Exception ex) {
                                                        uplogger.info("统计目录大小异常：" + ex.getMessage());
                                                }
                                        }
                                });
                                
                                // 等待解压任务完成
                                unzipFuture.get();
                                
                                // 解压完成后取消统计任务
                                sizeLoggerFuture.cancel(true);
                                
                                // 检查解压是否出错
                                if (unzipError.get()) {
                                        // Checked only after get() returned normally and the
                                        // logger was cancelled; a set flag aborts before the
                                        // rename.
                                        throw new Exception("解压补丁包失败");
                                }
                                
                                // 处理目录重命名
                                File temp_s = new File(GCONSTUClient.unzipVersionTempPath + "ecology");
                                // The archive is expected to hold a top-level ecology directory,
                                // and renaming it to ecology_<pgCode> creates the marker tested
                                // above. If no ecology directory was extracted, the rename is
                                // skipped without error.
                                File temp_t = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode());
                                if (temp_s.exists() && !temp_s.renameTo(temp_t)) {
                                        throw new IOException("重命名目录失败：" + temp_s + " -> " + temp_t);
                                }
                                uplogger.info("补丁包解压完成");
                        } catch (Exception e) {
                                e.printStackTrace();
                                uplogger.info("解压补丁包失败：" + upg.getPgFileName());
                                // Any extraction-phase failure leaves the method as a
                                // RuntimeException with the original as cause. verifyCheckCode
                                // catches it and returns its message.
                                throw new RuntimeException("解析补丁包失败", e);
                        } finally {
                                // 彻底关闭线程池
                                executor.shutdownNow();
                                // shutdownNow in finally interrupts both tasks on every path. Up
                                // to ten seconds are then allowed for them to end before the
                                // extracted files are read.
                                try {
                                        // 等待一段时间确保所有线程都已终止
                                        if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                                                executor.shutdownNow();
                                        }
                                } catch (InterruptedException e) {
                                        executor.shutdownNow();
                                        Thread.currentThread().interrupt();
                                }
                        }
                } else {
                        uplogger.info("目标解压目录ecology_" + upg.getPgCode() + "已存在，跳过解压");
                }

                try {
                        //1、获取包内的运维平台升级包
                        String emonitorPackageDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "emonitorPackage";
                        // Every zip whose path contains e-monitor-update-V is recorded as the
                        // bundled platform update. There is no break, so with several matches the
                        // last in list order is kept. verifyCheckCode compares its version after
                        // the check passes.
                        List<String> emPgs = UpFileUtil.getAllFilePath(emonitorPackageDir, ".zip");
                        for (String s : emPgs) {
                                if (s.contains("e-monitor-update-V") && s.endsWith(".zip")) {
                                        upg.setEmonitorUpgPath(s);
                                }
                        }
                        //存在replaceRule规则文件即为sdk升级包
                        String replaceJsonDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "replace";
                        // The first replaceRule JSON marks the package as SDK_UP. That type then
                        // wins over the description file's upgradeType, which is applied only
                        // while the type is still null. The same list drives rule processing
                        // below.
                        List<String> replaces = UpFileUtil.getAllFilePath(replaceJsonDir, ".json");
                        for (String s : replaces) {
                                if (s.contains("replaceRule") && s.endsWith(".json")) {
                                        upg.setPgType(PackageTypeEnum.SDK_UP);
                                        break;
                                }
                        }

                        // 复制envConfig文件夹
                        String envConfig = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "extra" + File.separator + "envConfig";
                        if (new File(envConfig).exists()) {
                                // envConfig contents are copied into the hot-swap path with
                                // overwrite enabled, so files of the same name there are replaced.
                                FileUtil.copyContent(new File(envConfig), new File(ConfigPath.HOT_SWAP_PATH), true);
                                uplogger.info("复制envConfig文件成功");
                        }

                        //2、处理sdk升级包
                        if (PackageTypeEnum.SDK_UP == upg.getPgType()) {
                                // For an SDK package, the replace rules are applied to each
                                // server's deployed jars. The resulting additions and removals are
                                // written as jarList- and del_his- files inside the package, and
                                // the server-directory loop below reads them back.
                                try {
                                        List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
                                        for (UpServerInfo usi : serverInfos) {
                                                // weaver-im, build and special servers are excluded
                                                // from rule processing. Servers with includeEb 1
                                                // write into the weaver-ebuilder-runtime-service
                                                // directory instead of their own project directory.
                                                if (usi.getServerName().equals("weaver-im") || usi.getServerName().equals("build")|| usi.isSpecial()) {
                                                        continue;
                                                }
                                                String projectName = usi.getIncludeEb() == 1 ? "weaver-ebuilder-runtime-service" : usi.getProjectName();
                                                List<String> sourceJarList = JarHandler.getOneServerJars(usi.getServerId(), true);
                                                // A server whose jar list is empty is logged and
                                                // skipped, not treated as an error.
                                                if (Util.isEmpty(sourceJarList)) {
                                                        uplogger.info("获取节点：" + usi.getMachineInfo().getIp() + "服务：" + usi.getServerName() + "中的jar包列表为空，跳过当前服务节点升级");
                                                        continue;
                                                }
                                                // jar包列表
                                                List<String> executeJarList = new ArrayList<>(sourceJarList);
                                                // 开始根据jar包批量升级包规则
                                                uplogger.info(usi.getMainInfoMsg() + "开始根据jar批量升级包规则，扫描服务中的jar包");
                                                // Rules run in list order on the working list, so
                                                // each rule sees the jars added or removed by the
                                                // ones before it. A result without success true
                                                // stops the whole SDK step with the rule file's name
                                                // in the message.
                                                for (String s : replaces) {
                                                        if (s.contains("replaceRule") && s.endsWith(".json")) {
                                                                Map<String, Object> result = JarUpgradeSemanticUtil.getExeJars(new ArrayList<>(executeJarList), s);
                                                                if (result.get("success") == null || !(boolean) result.get("success")) {
                                                                        String msg = usi.getMainInfoMsg() + "sdk升级包处理规则" + new File(s).getName() + "失败：" + Util.null2String(result.get("msg"));
                                                                        uplogger.info(msg);
                                                                        throw new Exception(msg);
                                                                }
                                                                Set<String> addJarSet = (Set<String>) result.get("addJarSet");
                                                                Set<String> deleteJarSet = (Set<String>) result.get("deleteJarSet");
                                                                Set<String> duplicateJarSet = (Set<String>) result.get("duplicateJarSet");
                                                                if (!Util.isEmpty(addJarSet)) {
                                                                        for (String jarName : addJarSet) {
                                                                                executeJarList.add(jarName);
                                                                        }
                                                                }
                                                                // List.remove(Object) drops only the first
                                                                // occurrence of each name.
                                                                if (!Util.isEmpty(deleteJarSet)) {
                                                                        for (String jarName : deleteJarSet) {
                                                                                executeJarList.remove(jarName);
                                                                        }
                                                                }
                                                                // Conflicting jars are recorded in the upgrade
                                                                // report for this task, server and IP. They are then
                                                                // removed from the working list, so any that are
                                                                // deployed end up in the delete list.
                                                                if(!Util.isEmpty(duplicateJarSet)){
                                                                        String msg = usi.getMainInfoMsg() + "sdk升级包处理规则检测到冲突jar包，自动做进升级包处理，冲突jar包：" + duplicateJarSet;
                                                                        uplogger.info(msg);
                                                                        JSONObject duplicates = new JSONObject();
                                                                        duplicates.put("duplicateJars", duplicateJarSet);
                                                                        new UpgradeReportMapper().insert(taskId, UpgradeReport.ReportEnum.JAR_DUPLICATE, usi.getServerName(), usi.getMachineInfo().getIp(), "冲突jar包", duplicates);
                                                                        for (String jarName : duplicateJarSet) {
                                                                                executeJarList.remove(jarName);
                                                                        }
                                                                }
                                                        }
                                                }
                                                uplogger.info(usi.getMainInfoMsg() + "根据jar批量升级包规则处理完毕!" + "\n");
                                                // 新处理规则对原包的jar包列表进行新增和删除
                                                List<String> addJarFinal = executeJarList.stream().filter(item -> !sourceJarList.contains(item)).collect(Collectors.toList());
                                                if (!Util.isEmpty(addJarFinal)) {
                                                        // 新增jar包写入文件
                                                        String jarListFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + projectName + "/webapps/ROOT/WEB-INF/lib/" + "jarList-" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName().replace(".wes", "") + ".txt";
                                                        // The file name carries the current date and the
                                                        // package name without .wes. Writes append, so
                                                        // servers sharing one projectName add to the same
                                                        // file. The reader below takes the first non-empty
                                                        // jarList-*.txt it finds.
                                                        File jarListFile = new File(jarListFilePath);
                                                        for (String s : addJarFinal) {
                                                                fileUtils.writeStringToFile(jarListFile, s + "\n", "utf-8", true);
                                                        }
                                                }
                                                List<String> deleteJarFinal = sourceJarList.stream().filter(item ->
                                                        !executeJarList.contains(item)).collect(Collectors.toList());
                                                if (!Util.isEmpty(deleteJarFinal)) {
                                                        // 删除jar包写入文件
                                                        String delHisFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + projectName + File.separator + "change-info/del_his-sdk" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName() + ".txt";
                                                        // The del_his file keeps .wes in its name; the
                                                        // reader below matches it by the del_his- prefix and
                                                        // the .txt suffix.
                                                        File delHisFile = new File(delHisFilePath);
                                                        for (String s : deleteJarFinal) {
                                                                fileUtils.writeStringToFile(delHisFile, "/WEB-INF/lib/" + s + "\n", "utf-8", true);
                                                        }
                                                }
                                        }
                                        // The marker directory is renamed to ecology and zipped
                                        // over the decrypted archive, so later steps use the
                                        // rewritten package. It is then renamed back so the
                                        // ecology_<pgCode> paths used below resolve again.
                                        File temp_s = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode());
                                        File temp_t = new File(GCONSTUClient.unzipVersionTempPath + "ecology");
                                        temp_s.renameTo(temp_t);
                                        if (new File(decryptPgPath).exists()) {
                                                //删除旧的解密包
                                                UpFileUtil.deleteFileWithForce(decryptPgPath, true);
                                        }
                                        Zip4jUtil.zipFolder(temp_t.getAbsolutePath(), decryptPgPath);
                                        // The old decrypted archive was deleted just above, so a
                                        // missing archive after zipping aborts the SDK step.
                                        if (!new File(decryptPgPath).exists()) {
                                                throw new Exception("处理sdk升级包失败!");
                                        }
                                        try {
                                                // A copy is kept in the master jar-upgrade folder,
                                                // named from the package and task; patch.wes with
                                                // task 42 becomes patch_42.zip. A failure of this
                                                // copy is only logged.
                                                File jarUpgradeRelPackage = new File(GCONSTUClient.jarupgradePackage_master + upg.getPgFileName().replace(".wes", "_" + taskId + ".zip"));
                                                if (jarUpgradeRelPackage.exists()) {
                                                        UpFileUtil.deleteFileWithForce(jarUpgradeRelPackage.getAbsolutePath(), true);
                                                }
                                                UpFileUtil.copyFile(new File(decryptPgPath), jarUpgradeRelPackage);
                                        } catch (Exception e) {
                                                uplogger.info("留存jar包升级包失败：" + e.getMessage());
                                        }
                                        temp_t.renameTo(temp_s);
                                } catch (Exception e) {
                                        e.printStackTrace();
                                        // An SDK-step failure is rethrown with the cause's
                                        // toString appended and ends the parse.
                                        throw new Exception("处理sdk升级包失败:" + e);
                                }
                        }

                        //读取包描述信息中的包号、类型和基线版本
                        String labelDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "packageDesc" + File.separator;
                        // Only the first properties file found in packageDesc is read. upgradeType
                        // falls back to the DEFAULT_TYPE code, and baseLineVersion to an empty
                        // string.
                        List<String> labels = UpFileUtil.getAllFilePath(labelDir, ".properties");
                        if (!Util.isEmpty(labels)) {
                                String label_t = labels.get(0);
                                // The label is the file name after the last slash with its
                                // extension removed, so .../packageDesc/P100.properties gives
                                // P100.
                                upg.setLable(label_t.substring(label_t.lastIndexOf("/") + 1).replaceAll("\\.[^.]+$", ""));
                                if (upg.getPgType() == null) {
                                        int pgType = Util.getIntValue(PropUtil.getProperties(label_t, "upgradeType"), PackageTypeEnum.DEFAULT_TYPE.getCode());
                                        upg.setPgType(PackageTypeEnum.parse(pgType));
                                }
                                String sysVersion = Util.null2String(PropUtil.getProperties(label_t, "baseLineVersion"), "");
                                upg.setSysVersion(sysVersion);
                        }
                        try {
                                //判断库中是否存在未完成的任务，判断规则为当前包的md5是否与未完成任务的包一致
                                if (!UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")) {
                                        // Unless DONT_CHECK_INCOMPLETE_TASK is "1", the check runs
                                        // over the tasks recorded after the last successful one. A
                                        // new package is blocked when the first task that stopped
                                        // midway used a package with a different MD5.
                                        UpTaskMapper upTaskMapper = new UpTaskMapper();
                                        List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                                        UpTaskDo oneTask = null;
                                        if (!Util.isEmpty(upTaskDoList)) {
                                                for (UpTaskDo upTaskDo : upTaskDoList) {
                                                        double statusValue = Status.keyOf(upTaskDo.getStatus()).getValue();
                                                        // Midway means status OVERWRITE_FILE, EXECUTE_SQL or
                                                        // PRODUCT_IMAGE, or a batch number above 1 without
                                                        // UPGRADE_SUCCESS. The first task in query order
                                                        // that matches is taken.
                                                        if (statusValue == Status.OVERWRITE_FILE.getValue() || statusValue == Status.EXECUTE_SQL.getValue() || statusValue == Status.PRODUCT_IMAGE.getValue() || (upTaskDo.getCurrentBatch() > 1 && statusValue != Status.UPGRADE_SUCCESS.getValue())) {
                                                                oneTask = upTaskDo;
                                                                break;
                                                        }
                                                }
                                                // Only the first code of the comma-separated pgCodes
                                                // is looked up. If no package record exists for it,
                                                // the check passes.
                                                if (oneTask != null && !Util.isBlank(oneTask.getPgCodes())) {
                                                        UpPackageFileMapper upgMapper = new UpPackageFileMapper();
                                                        String pgCodeTmp = oneTask.getPgCodes().split(",")[0];
                                                        UpPackageFile upgTmp = upgMapper.getByPgCodeInEm(pgCodeTmp);
                                                        if (upgTmp != null) {
                                                                String pgName = upgTmp.getPgFileName();
                                                                String pgLable = Util.null2String(upgTmp.getLable());
                                                                // An equal MD5 means the interrupted task is being
                                                                // resumed with the same package, which is allowed to
                                                                // continue.
                                                                if (!upg.getMd5Code().equals(upgTmp.getMd5Code())) {
                                                                        String message = "上次升级过程发生中断，任务ID：" + oneTask.getTaskId() + "，升级包名称：" + pgName + "，升级包号：" + (Util.isBlank(pgLable) ? "无" : pgLable) + "，当前正在升级的包号：" + upg.getLable() + "。请先完成上次升级任务！" + "如需忽略上次未完成的升级任务，继续当前升级，请联系运维平台申请秘钥跳过此检查。";
                                                                        throw new Exception(message);
                                                                }
                                                        }
                                                }
                                        } else {
                                                logger.info("没有未完成的任务,可以往下升级。");
                                        }

                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                                // The rethrown message keeps the original text after a prefix, so
                                // the interrupted-task message reaches the user intact.
                                throw new Exception("检测到异常项：" + e.getMessage());
                        }

                        //解析包内各服务目录
                        List<String> serverDirNames = UpFileUtil.getDirsNameUnderDirectory(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode(), true);
                        // Every directory directly under the extracted package counts as a server
                        // directory. public is stored here but skipped in the loop below.
                        upg.setServerDirNames(new ArrayList<>(serverDirNames));
                        // 初始化服务名所在的升级包中的jar包列表
                        for (String serverDir : serverDirNames) {
                                Set<String> serverNames = new HashSet<>();
                                if (serverDir.equalsIgnoreCase("public")) {
                                        continue;
                                }
                                // build maps to e10-front and weaver-im to itself. Other names are
                                // resolved by helper and may yield several service names, each of
                                // which gets its own detail record.
                                if (serverDir.equalsIgnoreCase("build")) {
                                        serverNames.add("e10-front");
                                } else if (serverDir.equalsIgnoreCase("weaver-im")) {
                                        serverNames.add("weaver-im");
                                } else {
                                        serverNames = helper.findServerNameWithServerDir(serverDir);
                                }
                                // An unresolved directory is logged and skipped, and the package
                                // record is not written for it.
                                if (Util.isEmpty(serverNames)) {
                                        uplogger.info("根据" + serverDir + "解析服务名失败！", true);
                                        continue;
                                }
                                uplogger.info("根据" + serverDir + "解析服务名成功，服务名为：" + serverNames, true);
                                for (String serverName : serverNames) {
                                        // 初始化upfd
                                        UpPackageFileDetail upfd = new UpPackageFileDetail();
                                        upfd.setPgCode(upg.getPgCode());
                                        upfd.setServerName(serverName);
                                        upfd.setProjectname(serverDir);
                                        // 读取新增jar包列表
                                        List<String> jarListFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/webapps/ROOT/WEB-INF/lib/", "jarList-");
                                        // The first jarList-*.txt file with content becomes the
                                        // detail's jar list; empty files are passed over.
                                        if (!Util.isEmpty(jarListFiles)) {
                                                for (String jarListFile : jarListFiles) {
                                                        if (jarListFile.contains("jarList-") && jarListFile.endsWith(".txt")) {
                                                                List<String> jarList = UpFileUtil.readTxtFileContent(jarListFile, true);
                                                                if (!Util.isEmpty(jarList)) {
                                                                        upfd.setJarList(jarList);
                                                                        break;
                                                                }
                                                        }
                                                }
                                        }
                                        // 读取删除的jar包列表
                                        List<String> delHisFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/change-info/", "del_his-");
                                        // The first del_his-*.txt file with content becomes the
                                        // detail's delete history, after filtering.
                                        if (!Util.isEmpty(delHisFiles)) {
                                                for (String delHisFile : delHisFiles) {
                                                        if (delHisFile.contains("del_his-") && delHisFile.endsWith(".txt")) {
                                                                List<String> delHis = UpFileUtil.readTxtFileContent(delHisFile, true);
                                                                if (!Util.isEmpty(delHis)) {
                                                                        List<String> delHisFilter = new ArrayList<>();
                                                                        for (String fp : delHis) {
                                                                                // Each entry is cut at its first colon and only .jar
                                                                                // paths are kept. So /WEB-INF/lib/x.jar:1 becomes
                                                                                // /WEB-INF/lib/x.jar, and entries such as a .class
                                                                                // path are dropped.
                                                                                fp = fp.contains(":") ? fp.substring(0, fp.indexOf(":")) : fp;
                                                                                delHisFilter.add(fp);
                                                                        }
                                                                        delHisFilter = delHisFilter.stream().filter(item -> item.endsWith(".jar")).collect(Collectors.toList());
                                                                        upfd.setDelHis(delHisFilter);
                                                                        break;
                                                                }
                                                        }
                                                }
                                        }
                                        uplogger.info("开始填充服务版本信息（" + serverDir + "）", true);
                                        // 初始化版本信息
                                        if (serverDir.equalsIgnoreCase("build")) {
                                                // build holds one directory per front-end service,
                                                // each with its own version folder. Other server
                                                // directories have a single version folder of their
                                                // own.
                                                String buildPath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + serverDir + File.separator;
                                                if (new File(buildPath).exists()) {
                                                        File[] frontServices = new File(buildPath).listFiles();
                                                        if (frontServices.length > 0) {
                                                                for (File frontService : frontServices) {
                                                                        if (frontService.isDirectory()) {
                                                                                String versionDir = frontService.getAbsolutePath() + File.separator + "version" + File.separator;
                                                                                fillServiceVersion(packageVersionMap, versionDir);
                                                                        }
                                                                }
                                                        }
                                                }
                                        } else {
                                                String versionDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + serverDir + File.separator + "version" + File.separator;
                                                fillServiceVersion(packageVersionMap, versionDir);
                                        }
                                        // A detail record is written per service name. The package
                                        // record below is written once per resolved directory,
                                        // each time with the version map gathered so far.
                                        upfdm.insertOrUpdateInEm(upfd);
                                        upg.setPackageVersionMap(packageVersionMap);
                                }

                                UpPackageFileRepositoryImpl upg_r = new UpPackageFileRepositoryImpl();
                                upg_r.insertOrUpdateInEm(upg);
                        }
                        // When the package has a version entry for
                        // weaver-ebuilder-runtime-service, it is copied under the name of every
                        // server with includeEb 1 that lacks its own entry. These are the servers
                        // that take their files from that runtime directory in the SDK step.
                        if (packageVersionMap.get("weaver-ebuilder-runtime-service") != null) {
                                List<UpServerInfo> allServerInfos = upServerInfoManager.getAllServerInfos();
                                for (UpServerInfo usi : allServerInfos) {
                                        final String serverName = usi.getServerName();
                                        if (usi.getIncludeEb() == 1 && packageVersionMap.get(serverName) == null) {
                                                UpPackageFile.UpPackageVersion ebServerVersion = new UpPackageFile.UpPackageVersion();
                                                BeanUtils.copyProperties(packageVersionMap.get("weaver-ebuilder-runtime-service"), ebServerVersion);
                                                ebServerVersion.setServerName(serverName);
                                                packageVersionMap.put(serverName, ebServerVersion);
                                        }
                                }
                        }
                } catch (Exception e) {
                        // Any failure in this section is logged with its stack trace and rethrown
                        // unchanged to verifyCheckCode.
                        logger.error("", e);
                        throw e;
                }
        }

        /**
         * Adds the versions named by version_*.properties files in versionDir to the map, keyed by
         * service name. Several files for one service add several versions to the same entry. Any
         * error is logged and swallowed, so a bad version folder does not stop the parse.
         */
        public void fillServiceVersion(Map<String, UpPackageFile.UpPackageVersion> packageVersionMap, String versionDir) {
                //遍历version目录下的所有version_*.properties文件
                try {
                        // A missing or empty folder is logged and skipped. If the path is a plain
                        // file, listFiles() returns null, and the resulting exception is caught
                        // below.
                        if (!new File(versionDir).exists() || new File(versionDir).listFiles().length == 0) {
                                logger.info("=======================填充版本失败：目录" + versionDir + "不存在或缺少版本文件");
                                return;
                        }
                        File[] versionFileNames = new File(versionDir).listFiles();
                        for (File f : versionFileNames) {
                                String fileName = f.getName();
                                // The part between version_ and .properties loses its last
                                // underscore segment. So version_workflow_1.0.0.2.properties gives
                                // workflow, while a name without another underscore is kept whole.
                                if (fileName.startsWith("version_") && fileName.endsWith(".properties")) {
                                        //截取version_和.properties之间的信息
                                        String singleServiceName = fileName.substring("version_".length(), fileName.indexOf(".properties")).replaceAll("\\_[^_]+$","");//如:workflow

                                        UpPackageFile.UpPackageVersion upgVersion = null;
                                        // The first file for a service creates its entry; later
                                        // files for the same service reuse it.
                                        if (packageVersionMap.get(singleServiceName) == null) {//之前没有放版本信息
                                                packageVersionMap.put(singleServiceName, new UpPackageFile.UpPackageVersion());
                                        }
                                        upgVersion = packageVersionMap.get(singleServiceName);
                                        upgVersion.setServerName(singleServiceName);
                                        //需要将版本转为upgrade标准版本
                                        upgVersion.getCurServiceVer().add(VersionUtil.pickUpVersionStr(f.getName()));//如:1.0.0.2
                                }
                        }
                } catch (Exception e) {
                        logger.error("", e);
                }
        }

        /**
         * The remaining overrides also return null. Of the overrides in this state, only
         * uploadPackage, weaverPackageUpNext and verifyCheckCode do any work.
         */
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
        public JSONObject stopServer(HttpServletRequest request) {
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
        public JSONObject restartServer(HttpServletRequest request) {
                return null;
        }

        @Override
        public JSONObject lastWork(HttpServletRequest request) {
                return null;
        }

        @Override
        public JSONObject upgradeSuccess(HttpServletRequest request) {
                return null;
        }
}
