package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.util.Util;

/**
 * The upgrade tasks that are open, and the upgrade tasks' shared texts.
 */
public class TaskManager {

    /**
     * Appended to the message of every failed upgrade operation.
     */
    public static final String commonTip = "（详情请查看升级日志）";

    /**
     * The version of the upgrade tool, as the monitor's build names it.
     */
    public static final String toolVersion = Util.null2String(TaskManager.class.getPackage().getImplementationVersion());

    private static final TaskManager INSTANCE = new TaskManager();

    private static final Map<String, UpTask> TASKS = new ConcurrentHashMap<>();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public static Map<String, UpTask> getAllTask() {
        return TASKS;
    }

    public UpTask getUpTaskByTaskId(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public UpTask createUpTask() {
        UpTask upTask = new UpTask(UUID.randomUUID().toString().replace("-", ""));
        TASKS.put(upTask.getTaskId(), upTask);
        return upTask;
    }

    public void removeUpTask(String taskId) {
        TASKS.remove(taskId);
    }

    /**
     * Every action but creating a task needs the id of an open task.
     */
    public JSONObject beforeCheck(HttpServletRequest request, String action) {
        JSONObject res = new JSONObject();
        if (!action.contains("_createTask") && getUpTaskByTaskId(Util.null2String(request.getAttribute("taskId"))) == null) {
            res.put("status", 0);
            res.put("message", "升级任务不存在或已结束");
            return res;
        }
        res.put("status", 1);
        return res;
    }
}
