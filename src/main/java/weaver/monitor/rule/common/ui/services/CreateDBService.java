package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.BaseControl;

/**
 * Creates a database on a registered database server: a server named for its database type.
 */
public class CreateDBService {

    /**
     * The database types, each with the JDBC url of its server (ip, port, database) and the
     * statement that creates a database there (none: connecting creates it).
     */
    public static final Map<String, String[]> DB_TYPES = new LinkedHashMap<>();

    static {
        DB_TYPES.put("mysql", new String[]{"jdbc:mysql://%s:%s/", "create database if not exists %s"});
        DB_TYPES.put("h2", new String[]{"jdbc:h2:tcp://%s:%s/%s", null});
    }

    /**
     * Creates the database dbName on the database server serverId, logged in as dbUser /
     * dbPassword: {status: true, data: dbName}, or {status: false, msg} when the server is not
     * one, the name is not a plain name or the server refuses.
     */
    public Object rcCreateDB(Map<String, Object> requestBody) {
        String dbName = (String) requestBody.get("dbName");
        if (dbName == null || !dbName.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
            return BaseControl.failed("数据库名只能由字母、数字和下划线组成: " + dbName);
        }
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) requestBody.get("serverId"));
        if (servers.isEmpty() || !DB_TYPES.containsKey(servers.get(0).getServerName())) {
            return BaseControl.failed("不是已注册的数据库服务: " + requestBody.get("serverId"));
        }
        ServerInfo server = servers.get(0);
        String[] type = DB_TYPES.get(server.getServerName());
        String url = String.format(type[0], server.getMachineInfo().getIp(), server.getServerport(), dbName);
        try (Connection connection = DriverManager.getConnection(url, (String) requestBody.get("dbUser"), (String) requestBody.get("dbPassword"))) {
            if (type[1] != null) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(String.format(type[1], dbName));
                }
            }
        } catch (SQLException e) {
            return BaseControl.failed("创建数据库失败: " + e.getMessage());
        }
        return BaseControl.successed(dbName);
    }
}
