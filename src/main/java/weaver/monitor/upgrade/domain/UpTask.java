package weaver.monitor.upgrade.domain;

import weaver.monitor.rule.netty.util.WebSocketUtil;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.Status;

/**
 * An upgrade task: its id, current step, container type, the ip that created it and its page.
 */
public class UpTask {

    public static String targetPage = "containerUpgrade";

    public WebSocketUtil webSocket = new WebSocketUtil();

    private final String taskId;

    private Status status = Status.CREATE_TASK;

    private ContainerTypeEnum containerType;

    private String ip;

    private String upgradeMonitorRestart = "0";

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
}
