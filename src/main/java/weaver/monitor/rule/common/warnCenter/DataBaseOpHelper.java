package weaver.monitor.rule.common.warnCenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.rule.common.entity.warn.TableSize;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * Checks on the business databases.
 */
public class DataBaseOpHelper {

    /**
     * The tables larger than n GB in the databases of the E10 micro services (PostgreSQL's
     * pg_class, else MySQL's information_schema of the database itself), each database (its
     * datasource url) once.
     */
    public static List<TableSize> checkEcTableSizeGtN4Upgrade(int n) {
        List<TableSize> big = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (UpServerInfo server : new UpServerInfoManager().getE10ServerInfoList()) {
            if (!"E10_MICRO".equals(server.getServerType()) || !seen.add(database(server))) {
                continue;
            }
            UpDBUtils rs = new UpDBUtils();
            String sql = "postgresql".equalsIgnoreCase(rs.getOrgindbtype(server.getServerId()))
                    ? "select c.relname as table_name, s.nspname as table_schema, pg_total_relation_size(c.oid) / 1024.0 / 1024 / 1024 as size_gb"
                    + " from pg_class c join pg_namespace s on s.oid = c.relnamespace where c.relkind = 'r' and pg_total_relation_size(c.oid) / 1024.0 / 1024 / 1024 > ?"
                    : "select table_name, table_schema, (data_length + index_length) / 1024 / 1024 / 1024 as size_gb"
                    + " from information_schema.tables where table_schema = database() and (data_length + index_length) / 1024 / 1024 / 1024 > ?";
            rs.executeSqlNew(server.getServerId(), sql, true, new Object[]{n});
            while (rs.next()) {
                TableSize size = new TableSize();
                size.setTableName(rs.getString("table_name"));
                size.setTableSchema(rs.getString("table_schema"));
                size.setSizeGb(Double.parseDouble(rs.getString("size_gb")));
                big.add(size);
            }
        }
        return big;
    }

    /**
     * The datasource url of the server's config on Nacos, or its dataId when that can't be read.
     */
    private static String database(UpServerInfo server) {
        try {
            return UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", server.getServerId())).get("url");
        } catch (IOException e) {
            return server.getDataId();
        }
    }
}
