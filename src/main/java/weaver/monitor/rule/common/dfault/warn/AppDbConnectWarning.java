/*
 * Checks whether an E10_MICRO service can reach its database. It loads the service's database
 * settings through UpDBUtils.getNacosDbConfig, then has DBUtil test the connection remotely from
 * the agent on the server's machine. Only a failed connection returns data, a WarnRawDataList
 * carrying the error text. Every other path returns null. These include the new container
 * deployment, having no install task with status 4, a server that is not E10_MICRO or is on the
 * excluded list, a config or agent failure, and a missing driver.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.vo.output.check.CheckDbResult;

public class AppDbConnectWarning implements WarnData {

    private static Map<String, Integer> count = new HashMap<>();
    private static Logger logger = Logger.getLogger(AppDbConnectWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {
            return null;
        }
        // Takes the first server for SERVERID, so at least one match must exist.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if (serverInstallTasks.size() == 0) {
            return null;
        }
        // Matching is by substring for weaver-im, ecode-ide, weaver-serverless and gateway, so a
        // name such as "my-gateway-1" is excluded too. Only weaver-intunifyauth-backserver must
        // match exactly.
        if (serverInfo.getServertype().equals("E10_MICRO") && !serverInfo.getServerName().contains("weaver-im") && !serverInfo.getServerName().contains("ecode-ide") && !serverInfo.getServerName().contains("weaver-serverless") && !serverInfo.getServerName().contains("gateway") && !serverInfo.getServerName().equals("weaver-intunifyauth-backserver")) {
            Map<String, String> dbparamsMap;
            CheckDbResult dbResult;
            try {
                // Any exception while loading the config ends the check with null, and nothing is
                // logged.
                dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
            } catch (Exception e) {
                return null;
            }

            try {
                // The test runs on the agent of the machine hosting the server. An agent status
                // error is logged and yields no warning.
                dbResult = DBUtil.remoteCheckDbConnection(serverInfo.getMachineInfo().getId(), dbparamsMap);
            } catch (RobotStatusException e) {
                logger.error("", e);
                return null;
            }
            if (!dbResult.getSuccess()) {
                // The message is lower-cased first, so "No suitable driver" in any case is treated
                // as a missing driver on the agent, not as a database outage.
                if (dbResult.getMsg().toLowerCase().contains("no suitable driver")) {
                    logger.error("代理" + serverInfo.getMachineInfo().getIp() + "缺少数据库驱动类" + dbparamsMap.get("driver"));
                    return null;
                }
                logger.error("服务" + serverInfo.getIpPortServerName() + ",代理" + serverInfo.getMachineInfo().getIp() + "无法连接数据库" + dbparamsMap + ", 报错：" + dbResult.getMsg());
                // Unlike the boolean checks, the payload here is the error message string.
                return WarnRawDataList.newWarnRawDataList("无法连接数据库，错误：" + dbResult.getMsg());
            }
        }
        return null;
    }


}
