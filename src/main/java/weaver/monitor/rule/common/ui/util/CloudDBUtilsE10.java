package weaver.monitor.rule.common.ui.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * A query on the business database of a service (its config on Nacos), read row by row.
 */
public class CloudDBUtilsE10 {

    private List<Map<String, Object>> rows = new ArrayList<>();

    private int current = -1;

    /**
     * The kind of the server's database, from its url: mysql, postgresql, sqlserver, oracle, h2...
     */
    public String getOrgindbtype(String serverId) {
        try {
            String url = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverId)).get("url");
            return url.split(":")[1];
        } catch (Exception e) {
            throw new IllegalStateException("无法获取数据库类型：" + e.getMessage(), e);
        }
    }

    /**
     * Runs the statement with its parameters on the server's database; a query's rows are then
     * read with next.
     */
    public boolean executeSqlNew(String serverId, String sql, boolean isQuery, Object[] params) {
        rows = new ArrayList<>();
        current = -1;
        try {
            Map<String, String> db = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverId));
            try (Connection connection = DriverManager.getConnection(db.get("url"), db.get("username"), db.get("password"));
                    PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                if (statement.execute()) {
                    try (ResultSet rs = statement.getResultSet()) {
                        ResultSetMetaData meta = rs.getMetaData();
                        while (rs.next()) {
                            Map<String, Object> row = new HashMap<>();
                            for (int c = 1; c <= meta.getColumnCount(); c++) {
                                row.put(meta.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                            }
                            rows.add(row);
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            throw new IllegalStateException("执行SQL失败：" + e.getMessage(), e);
        }
    }

    public boolean next() {
        return ++current < rows.size();
    }

    public int getInt(String column) {
        Object value = rows.get(current).get(column.toLowerCase());
        return value == null ? -1 : Integer.parseInt(value.toString());
    }

    public String getString(String column) {
        Object value = rows.get(current).get(column.toLowerCase());
        return value == null ? "" : value.toString();
    }
}
