package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.Data;

/**
 * Where a packed service goes in the new environment: its machine, port, folder and memory, next
 * to where it was.
 */
@Data
public class MigrationDistributeEntity {

    private String id;
    private String taskId;
    private String serverName;
    private String moduleName;
    private String sourceFileName;
    private String port;
    private String machineId;
    private String machineName;
    private String isMasterNode;
    private String ip;
    private String installPath;
    private String createTime;
    private String deleted;
    private String lastIp;
    private String lastPort;
    private String xmx;
    private String lastXmx;
    private String lastInstallPath;
}
