package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.Setter;

import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.Status;

/**
 * An upgrade task: its id, current step, container type, the ip that created it, its page, its
 * packages and the services chosen for it in batches.
 */
public class UpTask {

    public static String targetPage = "containerUpgrade";

    /**
     * The package folder of the front end and the folder it is built into.
     */
    public static java.util.Map<String, String> projectToFolderMap = java.util.Collections.singletonMap("build", "front/nginx/build");

    public WebSocketUtil webSocket = new WebSocketUtil();

    private final String taskId;

    private Status status = Status.CREATE_TASK;

    private ContainerTypeEnum containerType;

    private String ip;

    private String upgradeMonitorRestart = "0";

    private final List<UpPackageFile> upgradePackages = new ArrayList<>();

    private int isPreUpgrade;

    private List<List<SelectServerVO>> batches = new ArrayList<>();

    /**
     * What the step that stopped the upgrade said, until continueExecute runs it again; null
     * while no step failed.
     */
    @Getter
    @Setter
    private volatile String failedMessage;

    /**
     * Whether the steps run now, and whether the customer said the business database is backed up.
     */
    @Getter
    @Setter
    private volatile boolean running;

    @Getter
    @Setter
    private boolean dbBakVerified;

    /**
     * The batch (from 1) whose services the steps upgrade now.
     */
    @Getter
    @Setter
    private volatile int currentBatch = 1;

    public UpTask(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public ContainerTypeEnum getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerTypeEnum containerType) {
        this.containerType = containerType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUpgradeMonitorRestart() {
        return upgradeMonitorRestart;
    }

    public void setUpgradeMonitorRestart(String upgradeMonitorRestart) {
        this.upgradeMonitorRestart = upgradeMonitorRestart;
    }

    public List<UpPackageFile> getUpgradePackages() {
        return upgradePackages;
    }

    public int getIsPreUpgrade() {
        return isPreUpgrade;
    }

    public List<List<SelectServerVO>> getBatches() {
        return batches;
    }

    public void setBatches(List<List<SelectServerVO>> batches) {
        this.batches = batches;
    }

    /**
     * Which task is open and at which step, for a message to the page.
     */
    public String getCurrentTaskMsg(HttpServletRequest request) {
        return "任务ID：" + taskId + "，当前步骤：" + status.getKey() + "，";
    }
}
