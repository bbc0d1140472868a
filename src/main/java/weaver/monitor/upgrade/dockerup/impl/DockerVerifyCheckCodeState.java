/*
 * Handles the verification step of a container upgrade task. uploadPackage and weaverPackageUpNext
 * move the task into the upload-package status and then hand the request to the shared docker
 * handler. verifyCheckCode checks the first package's code, unpacks and analyses that package once
 * through fillPackageFileInfoNew, and may add fields to its reply that prompt an
 * operations-platform upgrade. fillPackageFileInfoNew fills in the package type, label, server
 * directories, jar lists and service versions, and uses fillServiceVersion to build up a version
 * map shared across server directories. The remaining overridden hooks return null.
 */
package weaver.monitor.upgrade.dockerup.impl;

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
import weaver.monitor.upgrade.dockerup.UpDockerStateHandler;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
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
import weaver.monitor.upgrade.microup.ZipLinuxUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;

/**
 * 	涉及的步骤--校验
 *
 * 上传补丁包到服务器、验证校验码
 *
 */
public class DockerVerifyCheckCodeState extends DockerState {
    /**
     * Private, so the only instance is the one built in the static field below and handed out by
     * getInstance.
     */
    private DockerVerifyCheckCodeState() {
    }

    /**
     * Created eagerly when the class loads. It is shared by every caller, which is why
     * fillPackageFileInfoNew is synchronized on it.
     */
    private static DockerVerifyCheckCodeState instance = new DockerVerifyCheckCodeState();

    public static DockerVerifyCheckCodeState getInstance() {
        return instance;
    }

    private static Logger logger = LogManager.getLogger(DockerVerifyCheckCodeState.class);
    private UpMicroServerManager umsm = new UpMicroServerManager();

    /**
     * Returns null, because this state does not create tasks.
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
     * Reads taskId from a request attribute, not from a request parameter. It fails on a blank id
     * or an unknown task. The status is moved to UPLOAD_PACKAGE from whatever status the task
     * holds, and this happens before delegating, so the change is recorded even if the handler
     * then fails.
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

        //将任务状态切换为上传补丁包
        TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);

        UpDockerStateHandler handler = UpDockerStateHandler.getInstance();
        return handler.uploadPackage(request);
    }

    /**
     * Same guards and status change as uploadPackage, followed by the handler's next-step call.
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

        //将任务状态切换为上传补丁包
        TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);

        UpDockerStateHandler handler = UpDockerStateHandler.getInstance();
        return handler.weaverPackageUpNext(request);
    }

    /**
     * Checks the first package of the task against the submitted code, or passes it when skipping
     * is requested. On a pass it unpacks and analyses the package once. It then compares each
     * package's embedded operations-platform version with the running one. The reply always
     * carries a data array with one check entry, and on a pass it may carry upgrade-prompt fields
     * added by emonitorUpdate.
     */
    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        JSONObject resJson;
        String taskId = (String) request.getAttribute("taskId");
        // A missing attribute becomes "0". Only the exact string "1" skips the code check.
        String notNeedVerifyCheck = Util.null2String(request.getAttribute("notNeedVerifyCheck"), "0");

        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }

        JSONArray jsonArray = new JSONArray();
        JSONObject json_check;

        // The task's own socket carries progress messages to the task's target page.
        WebSocketUtil webSocket = upTask.webSocket; //取出当前任务的webSocket

        // The attribute holds a JSON array of package entries. Only the first entry's pgCode and
        // checkCode are read.
        JSONArray checkPackageArray = JSON.parseArray(Util.null2String(request.getAttribute("checkPackageInfo")));
        JSONObject o = JSON.parseObject(checkPackageArray.toJSONString(), (new TypeReference<List<JSONObject>>() {
        }), new Feature[0]).get(0);

        boolean existCheckError = false;
        String pgCode = Util.null2String(o.getString("pgCode"));
        // Every space is removed before comparing, so "AB 12 CD" is checked as "AB12CD".
        String checkCode = Util.null2String(o.getString("checkCode")).replaceAll(" ", "");

        //只校验第一个补丁包
        UpPackageFile upPackage = upTask.getUpgradePackages().get(0);
        // The file name of the first package is used in every log line and message of this check.
        String pgFileName = upPackage.getPgFileName();

        String verifyStepLog = "开始校验补丁包 " + pgFileName + "(" + upPackage.getPgCode() + ")";
        uplogger.info(verifyStepLog, true);

        WSMsgBody wsMsgBody = new WSMsgBody().change("校验补丁包", verifyStepLog, null, null, null);
        webSocket.send(wsMsgBody, UpTask.targetPage, 20L, true);

        //不能为空
        if ("".equals(pgCode)) {
            webSocket.send(wsMsgBody.change("校验补丁包", "校验码或补丁包码为空，校验失败!"), UpTask.targetPage, 20L, true);
            return failed("校验码为空，校验失败!");
        }

        //发送给前端打印
        json_check = new JSONObject();
        json_check.put("pgCode", pgCode);

        JSONObject obj;
        if (notNeedVerifyCheck.equals("1")) {
            obj = successed("校验成功");
            uplogger.info("补丁包：" + pgFileName + "符合免校验的条件，直接通过，校验完成", true);
        } else {
            //校验补丁包
            obj = packageUtil.checkCode(upPackage, checkCode);
            uplogger.info("补丁包：" + pgFileName + "校验完成", true);
        }

        // 未记录文件大小时从文件读取
        File upgFile = new File(upPackage.getPgFullPath());
        // A recorded length of zero or less is replaced by the real file size.
        // fillPackageFileInfoNew later prints it in MB while unpacking.
        if (upPackage.getPglength() <= 0 && upgFile.exists()) {
            upPackage.setPglength(upgFile.length());
        }
        // A status of 0 from the check result counts as failure, and any other value counts as a
        // pass.
        if (obj.getIntValue("status") == 0) {
            existCheckError = true;
            json_check.put("checkStatus", 0);
            json_check.put("info", obj.getString("message"));
        } else {
            json_check.put("checkStatus", 1);
            json_check.put("info", "校验通过");

            // The code is stored only when it is non-blank, so a skipped check with no code keeps
            // whatever code the package already had.
            if (!Util.isBlank(checkCode)) {
                upPackage.setCheckCode(checkCode);
            }

            //只有检验校验码成功之后才去解析补丁包
            if (upPackage.getCheckpass() == 0) {
                //填充升级包信息
                long startTime1 = new Date().getTime();
                try {
                    uplogger.info("开始填充补丁包信息", true);
                    fillPackageFileInfoNew(upPackage, taskId);
                    uplogger.info("填充补丁包信息完成", true);
                } catch (Exception e) {
                    logger.error("", e);
                    return failed(e.getMessage() + "");
                }
                logger.info("======================================================填充信息时间spendTime:" + (new Date().getTime() - startTime1) + "=====perf");
                upPackage.setCheckpass(1);
            }
        }

        // The check entry is added whether the check passed or failed.
        jsonArray.add(json_check);
        if (existCheckError) {
            //弹框提示
            resJson = failed("补丁包校验失败," + obj.getString("message"));
        } else {
            resJson = successed("补丁包校验成功!");

            try {
                // Looks at every package of the task for an emonitorUpgPath. That path is set by
                // fillPackageFileInfoNew when the unpacked package contains an operations-platform
                // zip.
                List<UpPackageFile> upgPackages = upTask.getUpgradePackages();
                for (UpPackageFile upg : upgPackages) {
                    String emonitorUpgPath = upg.getEmonitorUpgPath();
                    // The current version is taken from the monitor's newest version log and
                    // reduced to a plain version string.
                    String curEmonitorVersion = VersionUtil.pickUpVersionStr(MonitorAgentService.getMonitorNewVersionLog().getVersion());
                    String upgEmonitorVersion = "";
                    // The folder where an offline operations-platform package is placed for the
                    // platform's own update process.
                    String targetPath = GCONSTUClient.emonitorRootPath + "app" + File.separator + "updateMasterAndAgent" + File.separator;
                    File emonitorPackage = null;
                    if (!Util.isBlank(emonitorUpgPath)) {
                        //补丁包中有运维平台补丁包
                        emonitorPackage = new File(emonitorUpgPath);
                        if (emonitorPackage.exists()) {
                            // The version is read from the package file's name. It stays empty
                            // when no path was recorded or the file is gone.
                            upgEmonitorVersion = VersionUtil.pickUpVersionStr(emonitorPackage.getName());
                        }
                    }
                    MonitorVersionDTO version = MonitorVersionUtils.getVersion();
                    String latestVersion = version.getLatestVersion();
                    uplogger.info("当前版本：" + curEmonitorVersion + "，升级包版本：" + upgEmonitorVersion + "，最新版本：" + latestVersion, true);
                    latestVersion = "";
                    if (StrUtil.isEmpty(latestVersion)) {
                        // The prompt is added only when the package carries a platform version
                        // that is strictly higher than the running one. For example, 2.1.0 against
                        // 2.0.5 compares above 0 and triggers an offline update, while 2.0.5
                        // against 2.0.5 does not.
                        boolean hasLocalVer = !StrUtil.isEmpty(upgEmonitorVersion);
                        if (hasLocalVer) {
                            // 升级包中的运维平台版本高于当前版本时升级
                            boolean localVerMoreThanCurVer = VersionUtil.compareVersion(upgEmonitorVersion, curEmonitorVersion) > 0;
                            if (localVerMoreThanCurVer) {
                                emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false);
                            }
                        }
                    } else {
                        // 当前版本已不低于外网版本及升级包版本时跳出
                        boolean curVerMoreThanOLVer = VersionUtil.compareVersion(curEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0;
                        boolean hasLocalVer = !StrUtil.isEmpty(upgEmonitorVersion);
                        boolean curVerMoreThanLocalVer = VersionUtil.compareVersion(curEmonitorVersion, upgEmonitorVersion) >= 0;
                        if ((curVerMoreThanOLVer && !hasLocalVer) || (curVerMoreThanOLVer && curVerMoreThanLocalVer)) {
                            break;
                        }
                        if (!StrUtil.isEmpty(upgEmonitorVersion)) {
                            boolean localVerMoreThanOLVer = VersionUtil.compareVersion(upgEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0;
                            if (localVerMoreThanOLVer) {
                                emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false);
                            } else {
                                emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true);
                            }
                        } else {
                            emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true);
                        }
                    }
                }
            } catch (Exception e) {
                // Any error while comparing or copying replaces the success reply with a failure.
                // The check data is still attached below.
                e.printStackTrace();
                resJson = failed("更新运维平台检测失败！");
            }
        }
        resJson.put("data", jsonArray);
        return resJson;
    }

    /**
     * Fills the reply fields that make the page offer the operations-platform upgrade. In offline
     * mode, targetPath is first passed to deleteFileWithForce, then the package is copied in under
     * its own name and that name is reported. In online mode only the target version is reported.
     * In both modes it sets the prompt text, the needUpgradeEmonitor flag and the menu permission
     * that the page should jump to.
     */
    private static void emonitorUpdate(JSONObject resJson, File emonitorPackage, String newEmonitorVersion, String curEmonitorVersion, String targetPath, boolean isOnline) throws Exception {
        if (!isOnline) {
            UpFileUtil.deleteFileWithForce(targetPath, false);
            UpFileUtil.copyFile(emonitorPackage, new File(targetPath + emonitorPackage.getName()));
            resJson.put("emonitorPackageName", emonitorPackage.getName());
        } else {
            resJson.put("version", newEmonitorVersion);
        }
        // 提示用户即将升级运维平台
        resJson.put("upgradeEmonitorVerifyMessage", "当前运维平台版本为：V" + curEmonitorVersion
                + "，即将升级到运维平台新版本：V" + newEmonitorVersion
                + "。点击“确定”即跳转到运维平台自动升级页面。期间会自动重启运维平台，请知悉！");
        resJson.put("needUpgradeEmonitor", "1");
        // The permission is chosen from the first task in TaskManager's list, copied into a new
        // list. If that list is empty, get(0) throws, and the caller turns that into a failed
        // reply.
        List<UpTask> taskList = new ArrayList<>(TaskManager.getAllTask());
        UpTask upTask = taskList.get(0);
        // An isPreUpgrade value of 1 selects the pre-upgrade page, and any other value selects the
        // container upgrade page.
        if (upTask.getIsPreUpgrade() == 1) {
            // 预升级包
            resJson.put("monitorMenuPerms", "upgradeCenter:home:preServerUpgrade");
        } else {
            // 非预升级包
            resJson.put("monitorMenuPerms", "upgradeCenter:home:containerUpgrade");
        }
    }

    /**
     * 解压补丁包并填充补丁包及服务版本信息
     *
     * @param upg    待填充补丁包信息
     * @param taskId 升级任务ID
     */
    public synchronized void fillPackageFileInfoNew(UpPackageFile upg, String taskId) throws Exception {
        //包和版本相关字段填充
        Map<String, UpPackageFile.UpPackageVersion> packageVersionMap = new HashMap<>();
        UpPackageFileDetail upfd;
        // The decrypted package file is the one that is unpacked and, for SDK packages, rebuilt.
        String decryptPgPath = upg.getDecryptPgFullPath();
        UpPackageFileDetailMapper upfdm = new UpPackageFileDetailMapper();

        //删除目录之前重命名并通过线程异步删除
        try {
            // The shared temporary folder is reset only when this package's unpacked folder,
            // ecology_<pgCode>, is not already there. The old folder is renamed to a timestamped
            // name and deleted on a background thread, so the caller does not wait for a large
            // delete.
            if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {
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
                // The folder was just recreated, so any entry in it means the reset did not take
                // effect. If mkdirs failed, list() returns null, and the resulting exception is
                // wrapped as a reset error too.
                if (unzipVersionTemp.list().length > 0) {
                    throw new Exception("删除解析版本临时目录失败！");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("删除解析版本临时目录异常！" + e.getMessage());
        }
        // Skipping unpacking when the target folder exists lets a repeated verify of the same
        // package reuse the earlier result.
        if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {
            boolean useCommand = !UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1");
            uplogger.info("开始解压补丁包：" + upg.getPgFileName());
            // Two threads: one unpacks and the other reports progress. They coordinate only
            // through the two flags below.
            ExecutorService executor = Executors.newFixedThreadPool(2);

            // Set by the unpack task. The progress loop stops as soon as either flag is true.
            AtomicBoolean isUnzipComplete = new AtomicBoolean(false);
            AtomicBoolean unzipError = new AtomicBoolean(false);

            try {
                // 启动解压任务：依次尝试命令、zip4j、ZipUtils
                Future<?> unzipFuture = executor.submit(() -> {
                    // Integer division gives whole MB, so 157286400 bytes is shown as 150MB.
                    String sizeInfo = "大小：" + (upg.getPglength() / 1024 / 1024) + "MB";
                    try {
                        if (UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1")) {
                            throw new Exception("配置文件强制要求使用非命令来解压");
                        }
                        uplogger.info("开始解压（command）补丁包：" + upg.getPgFileName(), true);
                        ZipLinuxUtil zipLinuxUtil = new ZipLinuxUtil();
                        ZipLinuxUtil.unzip(decryptPgPath, GCONSTUClient.unzipVersionTempPath);  // 需要指定压缩文件路径和目标目录
                        isUnzipComplete.set(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        uplogger.info("解压（command）抛出异常，异常信息：" + e.getMessage(), true);
                        try {
                            uplogger.info("开始解压（zip4j）补丁包：" + decryptPgPath + sizeInfo, true);
                            ZipFile f = new ZipFile(decryptPgPath);
                            try {
                                f.extractAll(GCONSTUClient.unzipVersionTempPath);
                            } finally {
                                // The zip4j archive is closed even when extraction throws, so the
                                // fallback can open the file again.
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
                                throw  new RuntimeException(e1);
                            }
                        }
                    }
                    uplogger.info("解压补丁包已完成");
                    // 修改权限
                    UpFileUtil.addRChmod(GCONSTUClient.unzipVersionTempPath, "775");
                });

                // 启动统计任务，定时打印已解压大小
                Future<?> sizeLoggerFuture = executor.submit(() -> {
                    // Logs the size of the extracted folder every 5 seconds. For example, 52428800
                    // bytes is printed as "50.00MB".
                    while (!Thread.currentThread().isInterrupted() &&
                            !isUnzipComplete.get() &&
                            !unzipError.get()) {
                        try {
                            if (new File(GCONSTUClient.unzipVersionTempPath).exists()) {
                                long directorySize = FileUtils.sizeOfDirectory(new File(GCONSTUClient.unzipVersionTempPath));
                                uplogger.info("已解压出：" + String.format("%.2f", directorySize / (1024.0 * 1024)) + "MB");
                            }
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // The interrupt flag is restored so the loop condition sees it.
                            // cancel(true) from the waiting thread interrupts the sleep this way.
                            Thread.currentThread().interrupt();  // 重置中断状态
                            uplogger.info("统计线程被中断：" + e.getMessage());
                            break;
                        } catch (Exception e) {
                            uplogger.info("统计目录大小异常：" + e.getMessage());
                        }
                    }
                });
                // Blocks until unpacking ends. A failure of the task comes back as an
                // ExecutionException and is handled by the catch below.
                unzipFuture.get();  // 等待解压完成
                // Stops the progress loop at once instead of waiting out its next 5-second sleep.
                sizeLoggerFuture.cancel(true);  // 停止日志打印
                // 检查解压结果
                if (unzipError.get()) {
                    throw new Exception("解压补丁包失败");
                }
                // 重命名解压目录
                File temp_s = new File(GCONSTUClient.unzipVersionTempPath + "ecology");
                File temp_t = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode());
                if (temp_s.exists() && !temp_s.renameTo(temp_t)) {
                    throw new IOException("重命名目录失败：" + temp_s + " -> " + temp_t);
                }
                uplogger.info("补丁包解压完成");
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("解压补丁包失败：" + upg.getPgFileName());
                // Every unpack or rename error reaches the caller as one RuntimeException that
                // carries the cause.
                throw new RuntimeException("解析补丁包失败", e);
            } finally {
                // Interrupts both threads, whether unpacking succeeded or failed.
                executor.shutdownNow();  // 立即关闭
                try {
                    if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            uplogger.info("目标解压目录" + "ecology_" + upg.getPgCode() + "已存在，跳过解压");
        }
        //优先在这里拿到运维平台补丁包
        try {
            // The paths below are built as <rootDir>_<pgCode>/public/... inside the temporary
            // folder.
            String emonitorPackageDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "emonitorPackage";
            List<String> emPgs = UpFileUtil.getAllFilePath(emonitorPackageDir, ".zip");
            for (String s : emPgs) {
                // 获取解压出来的运维平台补丁包的全路径
                if (s.contains("e-monitor-update-V") && s.endsWith(".zip")) {
                    upg.setEmonitorUpgPath(s);
                }
            }
            // 看包是否为增量包
            String replaceJsonDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "replace";
            List<String> replaces = UpFileUtil.getAllFilePath(replaceJsonDir, ".json");
            for (String s : replaces) {
                // Any replaceRule JSON file under public/replace marks the package as an
                // incremental SDK package.
                if (s.contains("replaceRule") && s.endsWith(".json")) {
                    upg.setPgType(PackageTypeEnum.SDK_UP);
                    break;
                }
            }
            //拷贝envConfig文件到热更新目录
            String envConfig = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "extra" + File.separator + "envConfig";
            if (new File(envConfig).exists()) {
                // The envConfig file is copied into the hot-swap location, overwriting any file
                // already there.
                FileUtil.copyContent(new File(envConfig), new File(ConfigPath.HOT_SWAP_PATH), true);
                uplogger.info("复制envConfig文件成功");
            }


            // For an SDK package, works out for each eligible server which jars will run after the
            // rules are applied. It writes the additions into a jarList file and the removals into
            // a del_his file inside the unpacked tree. It then rezips the tree over the decrypted
            // package, so later steps see an ordinary package.
            if (PackageTypeEnum.SDK_UP == upg.getPgType()) {//如果是sdk升级包需要对微服务包进行特殊处理
                try {
                    List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
                    for (UpServerInfo usi : serverInfos) {
                        // weaver-im, build and special servers are left out of the rule
                        // processing.
                        if (usi.getServerName().equals("weaver-im") || usi.getServerName().equals("build") || usi.isSpecial()) {
                            continue;
                        }
                        // Servers that include the ebuilder runtime have their files placed under
                        // that project's folder, not under their own project name.
                        String projectName = usi.getIncludeEb() == 1 ? "weaver-ebuilder-runtime-service" : usi.getProjectName();
                        List<String> sourceJarList = JarHandler.getOneServerJars(usi.getServerId(), true);
                        if (Util.isEmpty(sourceJarList)) {
                            uplogger.info("获取节点：" + usi.getMachineInfo().getIp() + "服务：" + usi.getServerName() + "中的jar包列表为空，跳过当前服务节点升级");
                            continue;
                        }
                        //执行中的jar列表
                        List<String> executeJarList = new ArrayList<>(sourceJarList);
                        // Rule files are applied one after another, and each one starts from the
                        // list left by the previous one.
                        for (String s : replaces) {
                            //解析增量sdk规则配置文件默认执行的jar包，
                            if (s.contains("replaceRule") && s.endsWith(".json")) {
                                Map<String, Object> result = JarUpgradeSemanticUtil.getExeJars(new ArrayList<>(executeJarList), s);//解析规则
                                // A missing or false success aborts the whole SDK processing with
                                // the rule's message. The outer catch wraps it again.
                                if (result.get("success") != null && (Boolean) result.get("success")) {
                                    Set<String> addJarSet = (Set<String>) result.get("addJarSet");
                                    Set<String> deleteJarSet = (Set<String>) result.get("deleteJarSet");
                                    Set<String> duplicateJarSet = (Set<String>) result.get("duplicateJarSet");
                                    if (!Util.isEmpty(addJarSet)) {
                                        for (String jarName : addJarSet) {
                                            executeJarList.add(jarName);
                                        }
                                    }
                                    if (!Util.isEmpty(deleteJarSet)) {
                                        for (String jarName : deleteJarSet) {
                                            // List.remove drops only the first occurrence of a
                                            // name.
                                            executeJarList.remove(jarName);
                                        }
                                    }
                                    if (!Util.isEmpty(duplicateJarSet)) {
                                        //检测到冲突jar包时提示，并从执行列表中移除
                                        String msg = usi.getMainInfoMsg() + "sdk升级包处理规则检测到冲突jar包，自动做进升级包处理，冲突jar包：" + duplicateJarSet;
                                        uplogger.info(msg);
                                        JSONObject duplicates = new JSONObject();
                                        duplicates.put("duplicateJars", duplicateJarSet);
                                        new UpgradeReportMapper().insert(taskId, UpgradeReport.ReportEnum.JAR_DUPLICATE, usi.getServerName(), usi.getMachineInfo().getIp(), "冲突jar包", duplicates);
                                        for (String jarName : duplicateJarSet) {
                                            executeJarList.remove(jarName);
                                        }
                                    }
                                } else {//解析规则脚本执行失败
                                    String msg = usi.getMainInfoMsg() + "sdk升级包处理规则" + new File(s).getName() + "失败：" + Util.null2String(result.get("msg"));
                                    uplogger.info(msg);
                                    throw new Exception(msg);
                                }
                            }
                        }
                        //修改补丁包中jar包：jarList-增加jar包、del_his-删除jar包
                        List<String> addJarFinal = executeJarList.stream().filter(item -> !sourceJarList.contains(item)).collect(Collectors.toList());
                        if (!Util.isEmpty(addJarFinal)) {//jarList-
                            // The file name holds the current date and the package name without
                            // ".wes". Writes append, one jar per line.
                            String jarListFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + projectName + "/webapps/ROOT/WEB-INF/lib/jarList-" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName().replace(".wes", "") + ".txt";
                            File jarListFile = new File(jarListFilePath);
                            for (String s : addJarFinal) {
                                fileUtils.writeStringToFile(jarListFile, s + "\n", "utf-8", true);
                            }
                        }
                        List<String> deleteJarFinal = sourceJarList.stream().filter(item -> !executeJarList.contains(item)).collect(Collectors.toList());
                        if (!Util.isEmpty(deleteJarFinal)) {//del_his-sdk
                            String delHisFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + projectName + File.separator + "change-info/del_his-sdk" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName() + ".txt";
                            File delHisFile = new File(delHisFilePath);
                            for (String s : deleteJarFinal) {
                                // Each removal is written as a path under /WEB-INF/lib/, one per
                                // line.
                                fileUtils.writeStringToFile(delHisFile, "/WEB-INF/lib/" + s + "\n", "utf-8", true);
                            }
                        }
                    }
                    //重命名解压目录以便重新打包
                    File temp_s = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode());
                    File temp_t = new File(GCONSTUClient.unzipVersionTempPath + "ecology");
                    temp_s.renameTo(temp_t);
                    //删除原来的补丁包
                    if (new File(decryptPgPath).exists()) {
                        UpFileUtil.deleteFileWithForce(decryptPgPath, true);
                    }
                    //重新打包
                    Zip4jUtil.zipFolder(temp_t.getAbsolutePath(), decryptPgPath);
                    if (!new File(decryptPgPath).exists()) {
                        throw new Exception("处理sdk升级包失败!");
                    }
                    try {
                        //jarUpgrade目录留存一份处理后的包
                        File jarUpgradeRelPackage = new File(GCONSTUClient.jarupgradePackage_master + upg.getPgFileName().replace(".wes", "_" + taskId + ".zip"));
                        if (jarUpgradeRelPackage.exists()) {
                            UpFileUtil.deleteFileWithForce(jarUpgradeRelPackage.getAbsolutePath(), true);
                        }
                        UpFileUtil.copyFile(new File(decryptPgPath), jarUpgradeRelPackage);
                    } catch (Exception e) {
                        uplogger.info("留存jar包升级包失败：" + e.getMessage());
                    }
                    // Renamed back so the ecology_<pgCode> paths used below exist again.
                    temp_t.renameTo(temp_s);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception("处理sdk升级包失败:" + e);
                }
            }


            // The label is the first .properties file name under packageDesc without its
            // extension. For example, .../packageDesc/V10.properties gives V10. The name is cut at
            // the last "/" only.
            String labelDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "packageDesc" + File.separator;
            List<String> labels = UpFileUtil.getAllFilePath(labelDir, ".properties");
            if (!Util.isEmpty(labels)) {
                String label_t = labels.get(0);
                upg.setLable(label_t.substring(label_t.lastIndexOf("/") + 1).replaceAll("\\.[^.]+$", ""));
                // The type from the properties file is used only when no type has been set yet,
                // such as SDK_UP above. A missing upgradeType falls back to the DEFAULT_TYPE code.
                if (upg.getPgType() == null) {
                    int pgType = Util.getIntValue(PropUtil.getProperties(label_t, "upgradeType"), PackageTypeEnum.DEFAULT_TYPE.getCode());
                    upg.setPgType(PackageTypeEnum.parse(pgType));
                }
                String sysVersion = Util.null2String(PropUtil.getProperties(label_t, "baseLineVersion"), "");
                upg.setSysVersion(sysVersion);
            }
            // **********  **********   检测是否上次已经异常退出但是未完成的升级过程  ********** **********
            try {
                // 配置为跳过时不检测
                if (!UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")) {
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                    UpTaskDo oneTask = null;
                    if (!Util.isEmpty(upTaskDoList)) {
                        // 找出已进入覆盖文件、执行SQL、制作镜像阶段，或多批次且未成功的任务
                        for (UpTaskDo upTaskDo : upTaskDoList) {
                            // Takes the first task since the last successful one that is in the
                            // overwrite, SQL or image status, or that is past batch 1 without
                            // success.
                            double statusValue = Status.keyOf(upTaskDo.getStatus()).getValue();
                            if (statusValue == Status.OVERWRITE_FILE.getValue()
                                    || statusValue == Status.EXECUTE_SQL.getValue()
                                    || statusValue == Status.PRODUCT_IMAGE.getValue()
                                    || (upTaskDo.getCurrentBatch() > 1 && statusValue != Status.UPGRADE_SUCCESS.getValue())) {
                                oneTask = upTaskDo;
                                break;
                            }
                        }
                        if (oneTask != null && !Util.isBlank(oneTask.getPgCodes())) {
                            UpPackageFileMapper upgMapper = new UpPackageFileMapper();
                            // Only the first code in the comma list is looked up. Resuming with
                            // the same package, matched by MD5, is allowed, while a different
                            // package is refused.
                            String pgCodeTmp = oneTask.getPgCodes().split(",")[0];
                            UpPackageFile upgTmp = upgMapper.getByPgCodeInEm(pgCodeTmp);
                            if (upgTmp != null) {
                                String pgName = upgTmp.getPgFileName();
                                String pgLable = Util.null2String(upgTmp.getLable());
                                // 当前升级包和上次升级包不相同才进行校验
                                if (!upg.getMd5Code().equals(upgTmp.getMd5Code())) {
                                    String message = "上次升级过程发生中断，任务ID：" + oneTask.getTaskId() + "，升级包名称：" + pgName + "，升级包号：" + (Util.isBlank(pgLable) ? "无" : pgLable) +
                                            "，当前正在升级的包号：" + upg.getLable() + "。请先完成上次升级任务！如需忽略上次未完成的升级任务，继续当前升级，请联系运维平台申请秘钥跳过此检查。";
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
                throw new Exception("检测到异常项：" + e.getMessage());
            }
            // Each top-level folder of the unpacked tree names a server folder. The list is also
            // stored on the package.
            List<String> serverDirNames = UpFileUtil.getDirsNameUnderDirectory(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode(), true);
            upg.setServerDirNames(new ArrayList<>(serverDirNames));
            for (String serverDir : serverDirNames) {
                Set<String> serverNames = new HashSet<>();
                // public is skipped, build maps to e10-front, weaver-im maps to itself, and other
                // folders are resolved by the helper. A folder that resolves to no name is logged
                // and skipped.
                if (serverDir.equalsIgnoreCase("public")) {
                    //public不处理
                    continue;
                } else if (serverDir.equalsIgnoreCase("build")) {
                    serverNames.add("e10-front");
                } else if (serverDir.equalsIgnoreCase("weaver-im")) {
                    serverNames.add("weaver-im");
                } else {
                    serverNames = helper.findServerNameWithServerDir(serverDir);
                }
                if (Util.isEmpty(serverNames)) {
                    uplogger.info("根据" + serverDir + "解析服务名失败！", true);
                    continue;
                }
                uplogger.info("根据" + serverDir + "解析服务名成功，服务名为：" + serverNames, true);
                for (String serverName : serverNames) {
                    // One detail record is built for each server name, keyed by package code and
                    // server.
                    upfd = new UpPackageFileDetail();
                    upfd.setPgCode(upg.getPgCode());
                    upfd.setServerName(serverName);
                    upfd.setProjectname(serverDir);

                    List<String> jarListFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/webapps/ROOT/WEB-INF/lib/", "jarList-");
                    if (!Util.isEmpty(jarListFiles)) {
                        for (String jarListFile : jarListFiles) {
                            // Only the first jarList text file with content is used.
                            if (jarListFile.contains("jarList-") && jarListFile.endsWith(".txt")) {
                                List<String> jarList = UpFileUtil.readTxtFileContent(jarListFile, true);
                                if (!Util.isEmpty(jarList)) {
                                    upfd.setJarList(jarList);
                                    break;
                                }
                            }
                        }
                    }
                    List<String> delHisFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/change-info/", "del_his-");
                    if (!Util.isEmpty(delHisFiles)) {
                        for (String delHisFile : delHisFiles) {
                            if (delHisFile.contains("del_his-") && delHisFile.endsWith(".txt")) {
                                List<String> delHis = UpFileUtil.readTxtFileContent(delHisFile, true);
                                if (!Util.isEmpty(delHis)) {
                                    //行内容可能带大小描述（如 xxx.jar:123），只取冒号之前的部分
                                    List<String> delHisFilter = new ArrayList<>();
                                    for (String fp : delHis) {
                                        // A line such as xxx.jar:123 keeps only xxx.jar. Entries
                                        // that are not jar files are dropped next.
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
                    // Each subfolder under build is a separate front-end service with its own
                    // version folder.
                    if (serverDir.equalsIgnoreCase("build")) {   // build下的每个子目录为一个前端服务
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
                    } else {//处理非 build 的子级目录
                        String versionDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + serverDir + File.separator + "version" + File.separator;
                        fillServiceVersion(packageVersionMap, versionDir);
                    }
                    // The detail is saved once per server name. The package is saved after each
                    // server folder, so each save carries the version map as filled so far.
                    upfdm.insertOrUpdateInEm(upfd);
                    upg.setPackageVersionMap(packageVersionMap);
                }
                new UpPackageFileRepositoryImpl().insertOrUpdateInEm(upg);
            }
            // 如果补丁包中有eb微服务，把eb的版本信息设置到所有包含eb的微服务中
            if (packageVersionMap.get("weaver-ebuilder-runtime-service") != null) {
                List<UpServerInfo> allServerInfoList = upServerInfoManager.getAllServerInfos();
                for (UpServerInfo usi : allServerInfoList) {
                    String serverName = usi.getServerName();
                    if (usi.getIncludeEb() == 1 && packageVersionMap.get(serverName) == null) {
                        UpPackageFile.UpPackageVersion ebServerVersion = new UpPackageFile.UpPackageVersion();
                        BeanUtils.copyProperties(packageVersionMap.get("weaver-ebuilder-runtime-service"), ebServerVersion);
                        ebServerVersion.setServerName(serverName);
                        packageVersionMap.put(serverName, ebServerVersion);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("", e);
            // Logged here and rethrown unchanged, so verifyCheckCode receives the original
            // message.
            throw e;
        }
    }

    /**
     * Adds the versions found in one version folder to the shared map, creating an entry the first
     * time a service name is seen. Version files for the same service, from this or earlier calls,
     * add to that entry's version list. A missing or empty folder is logged and ignored, and any
     * other error is logged and swallowed.
     */
    public void fillServiceVersion(Map<String, UpPackageFile.UpPackageVersion> packageVersionMap, String versionDir) {
        try {
            // A path that is not a folder makes listFiles return null. The exception that follows
            // is logged by the catch below.
            if (!new File(versionDir).exists() || new File(versionDir).listFiles().length == 0) {
                logger.info("=======================填充版本失败：目录" + versionDir + "不存在或缺少版本文件");
                return;
            }

            File[] versionFileNames = new File(versionDir).listFiles();
            for (File f : versionFileNames) {
                String fileName = f.getName();     // version_APPLICATION_ecology_8.0.0_JDK-21.0.2-20240116_S41.properties
                if (fileName.startsWith("version_") && fileName.endsWith(".properties")) {
                    String singleServiceName = fileName
                            .substring("version_".length(), fileName.indexOf(".properties")).replaceAll("\\_[^_]+$", "");  // APPLICATION_ecology_8.0.0_JDK-21.0.2-20240116

                    UpPackageFile.UpPackageVersion upgVersion = null;
                    if (packageVersionMap.get(singleServiceName) == null) {
                        packageVersionMap.put(singleServiceName, new UpPackageFile.UpPackageVersion());
                    }
                    upgVersion = packageVersionMap.get(singleServiceName);

                    upgVersion.setServerName(singleServiceName);
                    // The version is taken from the whole file name, the same way as for the
                    // operations-platform package.
                    upgVersion.getCurServiceVer().add(VersionUtil.pickUpVersionStr(f.getName()));
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        }

    }

    /**
     * The remaining hooks return null, because their steps are not handled in this state.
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
    public JSONObject productImage(HttpServletRequest request) {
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
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
