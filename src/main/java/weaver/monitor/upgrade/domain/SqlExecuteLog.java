package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * One run of an upgrade SQL file on a database.
 */
@Data
public class SqlExecuteLog {

    private String id;

    private String taskId;

    private String serverId;

    private String serverName;

    private String sqlFileName;

    private String sqlFilePath;

    private String ip;

    private String dbName;

    private String dataId;

    private String upgNames;

    private String exectime;

    private int errCount;

    private int skipCount;

    private String message;

    private String dbUrl;

    private String execDetail;
}
