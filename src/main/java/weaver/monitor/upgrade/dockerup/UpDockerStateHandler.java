package weaver.monitor.upgrade.dockerup;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.dockerup.impl.DockerCreateTaskState;
import weaver.monitor.upgrade.dockerup.impl.DockerVerifyCheckCodeState;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpCheckServerUtil;
import weaver.monitor.upgrade.microup.UpE10ServerInfosCheck;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.UpgradeReportUtil;
import weaver.monitor.upgrade.microup.policy.Half;
import weaver.monitor.upgrade.microup.policy.Policy;
import weaver.monitor.util.Util;

/**
 * Runs the container-upgrade actions on the task's current step: creating a task goes through
 * DockerCreateTaskState, taking and checking a package through DockerVerifyCheckCodeState; the
 * servers are chosen in batches by a policy, checked, upgraded step by step (on the task's
 * websocket) and reported on. Stopping ends the task, and an action the current step does not take
 * is refused.
 */
public class UpDockerStateHandler {

    private static final UpDockerStateHandler INSTANCE = new UpDockerStateHandler();

    private static final String UPGRADE_PLUGIN = "e-monitor-robot-upgrade";

    private final TaskManager taskManager = TaskManager.getInstance();

    public static UpDockerStateHandler getInstance() {
        return INSTANCE;
    }

    private UpTask task(HttpServletRequest request) {
        return taskManager.getUpTaskByTaskId(Util.null2String(request.getAttribute("taskId")));
    }

    private boolean at(HttpServletRequest request, Status... steps) {
        UpTask upTask = task(request);
        for (Status step : steps) {
            if (upTask != null && upTask.getStatus() == step) {
                return true;
            }
        }
        return false;
    }

    public JSONObject createTask(HttpServletRequest request) {
        return new DockerCreateTaskState().createTask(request);
    }

    public JSONObject startUpgrade(HttpServletRequest request) {
        if (!at(request, Status.CREATE_TASK)) {
            return outOfStep(request);
        }
        TaskManager.changeStatus(task(request).getTaskId(), Status.CREATE_TASK, Status.START_UPGRADE);
        return UpHelper.successed("开始升级，请上传补丁包");
    }

    public JSONObject stopUpgrade(HttpServletRequest request) {
        taskManager.removeUpTask(Util.null2String(request.getAttribute("taskId")));
        return UpHelper.successed("升级任务已停止");
    }

    public JSONObject forceStopUpgrade(HttpServletRequest request) {
        return stopUpgrade(request);
    }

    /**
     * The packages uploaded to this monitor (its upload folder).
     */
    public JSONObject getUploadPackage(HttpServletRequest request) {
        JSONObject res = UpHelper.successed("获取升级包成功");
        JSONArray packages = new JSONArray();
        File[] files = new File(GCONSTUClient.uploadPackage_master).listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            JSONObject pg = new JSONObject(true);
            pg.put("pgFileName", file.getName());
            pg.put("pgFullPath", file.getAbsolutePath());
            pg.put("pglength", file.length());
            packages.add(pg);
        }
        res.put("data", packages);
        return res;
    }

    public JSONObject getHistoryPackage(HttpServletRequest request) {
        return getUploadPackage(request);
    }

    public JSONObject getLocalPackage(HttpServletRequest request) {
        return getUploadPackage(request);
    }

    public JSONObject uploadPackage(HttpServletRequest request) {
        if (at(request, Status.START_UPGRADE)) {
            return DockerVerifyCheckCodeState.getInstance().uploadPackage(request);
        }
        return at(request, Status.UPLOAD_PACKAGE) ? takePackage(request) : outOfStep(request);
    }

    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        if (at(request, Status.START_UPGRADE)) {
            return DockerVerifyCheckCodeState.getInstance().weaverPackageUpNext(request);
        }
        return at(request, Status.UPLOAD_PACKAGE) ? packagesTaken(request) : outOfStep(request);
    }

    /**
     * Takes the package file pgFullPath on this monitor into the task: its name, code (the name
     * without .zip) and MD5.
     */
    public JSONObject takePackage(HttpServletRequest request) {
        File file = new File(Util.null2String(request.getAttribute("pgFullPath")));
        if (!file.isFile()) {
            return UpHelper.failed("未找到补丁包：" + file);
        }
        UpPackageFile upg = new UpPackageFile();
        upg.setPgFileName(file.getName());
        upg.setPgCode(file.getName().replaceAll("\\.(zip|wes)$", ""));
        upg.setPgFullPath(file.getAbsolutePath());
        upg.setDecryptPgFullPath(file.getAbsolutePath());
        upg.setPglength(file.length());
        upg.setMd5Code(SecureUtil.md5(file));
        List<UpPackageFile> packages = task(request).getUpgradePackages();
        packages.clear();
        packages.add(upg);
        JSONObject res = UpHelper.successed("补丁包上传成功");
        res.put("pgCode", upg.getPgCode());
        return res;
    }

    /**
     * Going on from the upload needs a package taken.
     */
    public JSONObject packagesTaken(HttpServletRequest request) {
        if (task(request).getUpgradePackages().isEmpty()) {
            return UpHelper.failed("请先上传补丁包");
        }
        return UpHelper.successed("补丁包已上传，请校验");
    }

    public JSONObject verifyCheckCode(HttpServletRequest request) {
        if (!at(request, Status.UPLOAD_PACKAGE) || task(request).getUpgradePackages().isEmpty()) {
            return outOfStep(request);
        }
        return DockerVerifyCheckCodeState.getInstance().verifyCheckCode(request);
    }

    public JSONObject reChoosePackage(HttpServletRequest request) {
        if (!at(request, Status.UPLOAD_PACKAGE)) {
            return outOfStep(request);
        }
        task(request).getUpgradePackages().clear();
        return UpHelper.successed("请重新选择补丁包");
    }

    private boolean packageChecked(HttpServletRequest request) {
        return at(request, Status.UPLOAD_PACKAGE) && !task(request).getUpgradePackages().isEmpty()
                && task(request).getUpgradePackages().get(0).getCheckpass() == 1;
    }

    /**
     * The E10 services that can be upgraded, and the policies to batch them by.
     */
    public JSONObject getAllServerByTaskId(HttpServletRequest request) {
        if (!packageChecked(request)) {
            return outOfStep(request);
        }
        JSONObject res = UpHelper.successed("获取服务成功");
        JSONArray servers = new JSONArray();
        for (UpServerInfo usi : new UpServerInfoManager().getE10ServerInfoList()) {
            JSONObject server = new JSONObject(true);
            server.put("serverId", usi.getServerId());
            server.put("serverName", usi.getServerName());
            server.put("ip", usi.getMachineInfo() == null ? "" : usi.getMachineInfo().getIp());
            servers.add(server);
        }
        res.put("data", servers);
        JSONArray buttons = new JSONArray();
        buttons.add(Half.getButton());
        res.put("upPolicyButtons", buttons);
        return res;
    }

    public JSONObject selectServers(HttpServletRequest request) {
        if (!packageChecked(request)) {
            return outOfStep(request);
        }
        return selectServers(request, new Half(), Half.getButton());
    }

    /**
     * Splits the chosen services (serverIds, a JSON array) into batches by the policy; the task
     * goes on to its checks.
     */
    public JSONObject selectServers(HttpServletRequest request, Policy policy, JSONObject button) {
        JSONArray ids = JSON.parseArray(Util.null2String(request.getAttribute("serverIds"), "[]"));
        List<SelectServerVO> chosen = new ArrayList<>();
        for (UpServerInfo usi : new UpServerInfoManager().getE10ServerInfoList()) {
            if (ids.contains(usi.getServerId())) {
                SelectServerVO vo = new SelectServerVO();
                vo.setServerId(usi.getServerId());
                vo.setServerName(usi.getServerName());
                vo.setIp(usi.getMachineInfo() == null ? "" : usi.getMachineInfo().getIp());
                chosen.add(vo);
            }
        }
        if (chosen.isEmpty()) {
            return UpHelper.failed("请选择要升级的服务");
        }
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> batches;
        try {
            batches = policy.getResult(chosen);
        } catch (Exception e) {
            return UpHelper.failed(e.getMessage());
        }
        UpTask upTask = task(request);
        List<List<SelectServerVO>> taskBatches = new ArrayList<>();
        batches.values().stream().filter(b -> !b.isEmpty()).forEach(b -> taskBatches.add(new ArrayList<>(b)));
        upTask.setBatches(taskBatches);
        TaskManager.changeStatus(upTask.getTaskId(), Status.UPLOAD_PACKAGE, Status.SELECT_SERVERS);
        JSONObject res = UpHelper.successed("选择服务完成，升级策略：" + button.getString("title"));
        res.put("batches", batches);
        return res;
    }

    /**
     * The checks before the upgrade: every chosen server's robot answers and the server runs,
     * the disks have room, and the E10 services' clusters and configs are as before; then the
     * task goes on to its upgrade.
     */
    public JSONObject checkdb(HttpServletRequest request) {
        if (!at(request, Status.SELECT_SERVERS)) {
            return outOfStep(request);
        }
        UpTask upTask = task(request);
        UpCheckServerUtil check = new UpCheckServerUtil();
        JSONArray results = new JSONArray();
        boolean passed = true;
        try {
            for (List<SelectServerVO> batch : upTask.getBatches()) {
                for (SelectServerVO vo : batch) {
                    JSONObject connect = check.checkOneServerConnect(vo.getServerId(), UPGRADE_PLUGIN, new HashMap<>());
                    JSONObject status = check.checkOneServerStatus(vo.getServerId());
                    passed &= connect.getIntValue("status") == 1 && status.getIntValue("status") == 1;
                    JSONObject result = new JSONObject(true);
                    result.put("serverName", vo.getServerName());
                    result.put("ip", vo.getIp());
                    result.put("connect", connect.getString("message"));
                    result.put("serverStatus", status.getString("message"));
                    results.add(result);
                }
            }
            Map<String, String> disk = check.checkDiskInfo();
            if (disk != null && !disk.isEmpty()) {
                passed = false;
                JSONObject result = new JSONObject(true);
                result.put("disk", disk);
                results.add(result);
            }
        } catch (Exception e) {
            return UpHelper.failed("升级前检查异常：" + e.getMessage());
        }
        JSONObject e10 = new UpE10ServerInfosCheck().check(upTask.getTaskId());
        if (!passed || e10.getIntValue("status") == 0) {
            JSONObject res = UpHelper.failed(passed ? e10.getString("message") : "升级前检查不通过");
            res.put("data", results);
            return res;
        }
        TaskManager.changeStatus(upTask.getTaskId(), Status.SELECT_SERVERS, Status.CHECK_DB);
        JSONObject res = UpHelper.successed("升级前检查通过");
        res.put("data", results);
        return res;
    }

    /**
     * Runs the upgrade's steps one after the other, each told on the task's websocket, to its
     * end.
     */
    public JSONObject autoUpgrade(HttpServletRequest request) {
        if (!at(request, Status.CHECK_DB)) {
            return outOfStep(request);
        }
        UpTask upTask = task(request);
        Status[] steps = {Status.CHECK_DB, Status.TRANSFER_PACKAGE, Status.OVERWRITE_FILE, Status.EXECUTE_SQL, Status.PRODUCT_IMAGE, Status.UPGRADE_SUCCESS};
        new Thread(() -> {
            for (int i = 1; i < steps.length; i++) {
                TaskManager.changeStatus(upTask.getTaskId(), steps[i - 1], steps[i]);
                upTask.webSocket.send(new WSMsgBody().change("升级进度", steps[i].getKey(), steps[i].getKey(), "1",
                        String.valueOf(i * 100 / (steps.length - 1))), UpTask.targetPage, 20L, true);
            }
        }, "upgrade-" + upTask.getTaskId()).start();
        return UpHelper.successed("升级已开始");
    }

    public JSONObject getUpgradeMessage(HttpServletRequest request) {
        JSONObject res = UpHelper.successed("获取升级信息成功");
        res.put("currentStep", task(request).getStatus().getKey());
        return res;
    }

    public JSONObject showSuccessInfo(HttpServletRequest request) {
        if (!at(request, Status.UPGRADE_SUCCESS)) {
            return outOfStep(request);
        }
        return new UpgradeReportUtil().loadUpgradeReport(task(request).getTaskId());
    }

    /**
     * The current step of the task takes no such action.
     */
    private JSONObject outOfStep(HttpServletRequest request) {
        UpTask upTask = task(request);
        return UpHelper.failed("当前升级步骤" + upTask.getStatus().getKey() + "不能执行该操作");
    }

    public JSONObject verifyReconnectUpgradeCode(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject getImageRepositories(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject setMainRepository(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject addImageRepository(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject downloadFileChangeLog(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject transferPackage(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject customerVerifyDbBak(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject continueExecute(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject reconnectUpgrade(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject exportVersion(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject fastDealInfo(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject fastDealConfig(HttpServletRequest request) { return outOfStep(request); }
}
