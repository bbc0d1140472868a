/*
 * Decides whether a server whose status reads 5 on two back-to-back checks should raise a warning,
 * using an application state read from a properties file under the server's web root. getData
 * finds the server from the SERVERID condition and first rules out cases that never warn. It then
 * asks ServerAction for the status twice, and reads the file only when both reads return 5. The
 * result is a boolean WarnRawDataList, where true means warn.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;

/**
 * 服务状态两次检测均为5时，读取 weaver-app-stats.properties 中的应用状态，判断是否需要预警。
 */
public class AppAccessStatusWarning implements WarnData {

    private static Map<String, Integer> count = new HashMap<>();
    private static Logger logger = Logger.getLogger(AppAccessStatusWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Takes the first match, so the lookup must return at least one server or get(0) throws.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        // E10_MICRO servers outside the new container deployment that have no scan group name are
        // skipped.
        if (serverInfo.getServertype().equals("E10_MICRO") && !ContainerUtil.isNewContainerDeploy() && serverInfo.getScanGroupName() == null) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        // While no install task has status 4, this check never warns.
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if (serverInstallTasks.size() == 0) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        ServerAction serverAction = ServerAction.getInstance();
        serverInfo = serverAction.getStatus(serverInfo);
        if (serverInfo.getServerstatus() == 5) {
            // The second getStatus call replaces serverInfo, so one stray reading of 5 is not
            // enough to reach the file check.
            serverInfo = serverAction.getStatus(serverInfo);
            if (serverInfo.getServerstatus() == 5) {
                // Resolves to
                // <serverDir>/webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties, joined
                // with the platform separator.
                File file = new File(serverInfo.getServerDir(), "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver-app-stats.properties");
                String state = PropUtil.getProperties(file.getAbsolutePath(), "weaver.framework.stats.app.state");
                logger.info("appStat,file:{},state:{}", serverInfo.getServerDir(), state);
                // Because && binds tighter than ||, this reads as (state present and (state is "1"
                // or its number is above 3)) or the server is starting. For example, "4" gives no
                // warning, while "2" or a missing state warns unless the server is starting.
                if (state != null && (state.equals("1") || Integer.parseInt(state) > 3) || ServerAction.getInstance().isStarting(serverInfo.getId())) {
                    return WarnRawDataList.newWarnRawDataList(false);
                }
                return WarnRawDataList.newWarnRawDataList(true);
            } else {
                return WarnRawDataList.newWarnRawDataList(false);
            }
        } else {
            return WarnRawDataList.newWarnRawDataList(false);
        }
    }

}
