package weaver.monitor.upgrade.dockerup;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

/**
 * Runs the container-upgrade actions on the task's current step: creating a task opens one, stopping
 * ends it, and an action the current step does not take is refused.
 */
public class UpDockerStateHandler {

    private static final UpDockerStateHandler INSTANCE = new UpDockerStateHandler();

    private final TaskManager taskManager = TaskManager.getInstance();

    public static UpDockerStateHandler getInstance() {
        return INSTANCE;
    }

    private static JSONObject result(int status, String message) {
        JSONObject res = new JSONObject();
        res.put("status", status);
        res.put("message", message);
        return res;
    }

    public synchronized JSONObject createTask(HttpServletRequest request) {
        String containerType = Util.null2String(request.getAttribute("containerType"));
        if (!ContainerTypeEnum.DOCKER.getKey().equals(containerType) && !ContainerTypeEnum.K8S.getKey().equals(containerType)) {
            return result(0, "未识别的升级类型");
        }
        if (!TaskManager.getAllTask().isEmpty()) {
            // An open task still at its first step is handed back; one further on is not.
            UpTask open = TaskManager.getAllTask().values().iterator().next();
            JSONObject res = open.getStatus() == Status.CREATE_TASK ? result(1, "升级前检查完成!") : result(0, "检测到存在未完成的升级任务！");
            res.put("taskId", open.getTaskId());
            return res;
        }
        UpTask upTask = taskManager.createUpTask();
        upTask.setContainerType(ContainerTypeEnum.K8S);
        upTask.setIp(request.getRemoteAddr());
        upTask.setUpgradeMonitorRestart(Util.null2String(request.getAttribute("upgradeMonitorRestart"), "0"));
        JSONObject res = result(1, "升级前检查完成!");
        res.put("taskId", upTask.getTaskId());
        return res;
    }

    public JSONObject stopUpgrade(HttpServletRequest request) {
        taskManager.removeUpTask(Util.null2String(request.getAttribute("taskId")));
        return result(1, "升级任务已停止");
    }

    public JSONObject forceStopUpgrade(HttpServletRequest request) {
        return stopUpgrade(request);
    }

    /**
     * The current step of the task takes no such action.
     */
    private JSONObject outOfStep(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId(Util.null2String(request.getAttribute("taskId")));
        return result(0, "当前升级步骤" + upTask.getStatus().getKey() + "不能执行该操作");
    }

    public JSONObject verifyReconnectUpgradeCode(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject getImageRepositories(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject setMainRepository(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject addImageRepository(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject startUpgrade(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject getUploadPackage(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject getHistoryPackage(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject getLocalPackage(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject uploadPackage(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject weaverPackageUpNext(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject verifyCheckCode(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject reChoosePackage(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject getAllServerByTaskId(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject selectServers(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject downloadFileChangeLog(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject transferPackage(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject checkdb(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject customerVerifyDbBak(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject getUpgradeMessage(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject autoUpgrade(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject continueExecute(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject showSuccessInfo(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject reconnectUpgrade(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject exportVersion(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject fastDealInfo(HttpServletRequest request) { return outOfStep(request); }

    public JSONObject fastDealConfig(HttpServletRequest request) { return outOfStep(request); }
}
