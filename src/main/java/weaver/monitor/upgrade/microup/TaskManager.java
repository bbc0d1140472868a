package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.Util;

/**
 * The upgrade tasks that are open, the customer the licence names, and the upgrade tasks' shared
 * texts.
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

    /**
     * The customer of this system, as the licence server last told it.
     */
    public static EnvInfo envInfo = new EnvInfo();

    private static final TaskManager INSTANCE = new TaskManager();

    private static final Map<String, UpTask> TASKS = new ConcurrentHashMap<>();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public static Collection<UpTask> getAllTask() {
        return TASKS.values();
    }

    /**
     * The open tasks of the container type, or all of them for null.
     */
    public static Set<UpTask> getAllTaskByType(String containerType) {
        Set<UpTask> tasks = new HashSet<>();
        for (UpTask task : TASKS.values()) {
            if (containerType == null || task.getContainerType() != null && containerType.equals(task.getContainerType().getKey())) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Moves the task from one step to the next and records it (table up_task); nothing when it
     * is no longer at that step.
     */
    public static synchronized void changeStatus(String taskId, Status from, Status to) {
        UpTask upTask = TASKS.get(taskId);
        if (upTask != null && upTask.getStatus() == from) {
            upTask.setStatus(to);
            save(upTask);
        }
    }

    /**
     * Asks the licence server (setting license.server.url) for the customer; a refusal leaves no
     * customer.
     */
    public static void reloadEnvInfo() {
        EnvInfo info = new EnvInfo();
        HttpClient.HttpResult answer = HttpClient.doGetForLicense(SystemSetting.getRealProperty("license.server.url", "http://127.0.0.1:8098/license") + "/customer");
        if (answer.code == 200) {
            info.customerId = Util.null2String(JSONObject.parseObject(answer.entity).getString("customerId"));
        }
        envInfo = info;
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

    private static void save(UpTask upTask) {
        UpTaskDo task = new UpTaskDo();
        task.setTaskId(upTask.getTaskId());
        task.setStatus(upTask.getStatus().getKey());
        task.setIp(upTask.getIp());
        task.setCurrentBatch(upTask.getCurrentBatch());
        StringBuilder pgCodes = new StringBuilder();
        upTask.getUpgradePackages().forEach(p -> pgCodes.append(pgCodes.length() > 0 ? "," : "").append(p.getPgCode()));
        task.setPgCodes(pgCodes.toString());
        new UpTaskMapper().save(task);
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

    /**
     * What the licence says of this system.
     */
    public static class EnvInfo {

        private String customerId = "";

        public String getCustomerId() {
            return customerId;
        }
    }
}
