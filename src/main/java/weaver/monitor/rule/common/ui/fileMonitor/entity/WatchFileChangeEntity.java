package weaver.monitor.rule.common.ui.fileMonitor.entity;

import lombok.Data;

/**
 * A file change that a robot reported (table watch_file_change).
 */
@Data
public class WatchFileChangeEntity {
    private Long id;
    private String bakField;
    private String ip;
    private String changeDate;
    private String type;
    private String filePath;
    private String fileName;
    private String serverId;
    private String serverName;
}
