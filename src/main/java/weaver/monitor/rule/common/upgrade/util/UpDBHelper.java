package weaver.monitor.rule.common.upgrade.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;

/**
 * The business database of the E10 services.
 */
public class UpDBHelper {

    /**
     * Connects to the database of the first E10 micro service (its config on Nacos); fails when
     * there is none or it does not answer.
     */
    public static void testEteamsDb() throws Exception {
        List<UpServerInfo> servers = new UpServerInfoManager().getE10ServerInfoList();
        UpServerInfo micro = servers.stream().filter(s -> "E10_MICRO".equals(s.getServerType())).findFirst()
                .orElseThrow(() -> new IllegalStateException("未找到E10微服务，无法检测业务数据库"));
        Map<String, String> db = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", micro.getServerId()));
        try (Connection connection = DriverManager.getConnection(db.get("url"), db.get("username"), db.get("password"))) {
            if (!connection.isValid(5)) {
                throw new IllegalStateException("业务数据库连接失败：" + db.get("url"));
            }
        }
    }

    /**
     * Whether the server's business database has the table.
     */
    public boolean judgeExsitTableInEc(String tableName, String serverId) {
        return new weaver.monitor.cloudupgrade.util.CloudDBHelper().judgeExsitTableInEc(tableName, serverId);
    }
}
