/*
 * Decides whether a peripheral server is in an abnormal state and returns a boolean
 * WarnRawDataList. It first skips external installs, servers with the setting
 * start.server.check.<name> set to "0", times when no install task has status 4, e10-front under
 * Docker or on Windows, and servers with monitoring off. A status of 5 or 1 counts as abnormal. On
 * other systems this warns at once, but on Windows the method waits three seconds and warns only
 * if a second read still shows 5 or 1.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.thread.ThreadUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.warn.common.CommonUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class AroundServerStatusWarning implements WarnData {
    private static Logger logger = Logger.getLogger(AroundServerStatusWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Takes the first server for SERVERID, so the lookup must return at least one.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (CommonUtil.isOutInstall(serverInfo.getServerName())) {
            logger.info("外部安装{}跳过", serverInfo.getServerName());
            return WarnRawDataList.newWarnRawDataList(false);
        }
        // The default "1" keeps the check on, and only an explicit "0" turns it off for that
        // server name.
        String  isIgnore = SystemSetting.getRealProperty("start.server.check." + serverInfo.getServerName(), "1");
        if (isIgnore.equals("0")) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if (serverInstallTasks.size() == 0) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        if (serverInfo.getServerName().equals("e10-front") && ServiceUtil.isDockerDeploy(serverInfo.getServerName())) {
            // e10-front 在docker部署下不监控周围状态
            return WarnRawDataList.newWarnRawDataList(false);
        }
        if (serverInfo.getServerName().equals("e10-front") && SystemUtils.IS_OS_WINDOWS) {
            // e10-front 在windows部署下直接ignore
            return WarnRawDataList.newWarnRawDataList(false);
        }
        // The refreshed object replaces serverInfo, and all later status checks read from it.
        serverInfo = ServerAction.getInstance().getStatus(serverInfo);
        if (serverInfo.getMonitorstatus() == 0) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        if (serverInfo.getServerstatus() == 5 || serverInfo.getServerstatus() == 1) {
            // This error is logged on the first abnormal read, even when the Windows recheck later
            // clears it.
            logger.error("周边服务{}状态{}异常", serverInfo.getIpPortServerName(), serverInfo.getServerstatus());
            if (!SystemUtils.IS_OS_WINDOWS) {
                return WarnRawDataList.newWarnRawDataList(true);
            }

            // Blocks the calling thread for 3000 ms before the second read.
            ThreadUtil.sleep(3 * 1000);
            serverInfo = ServerAction.getInstance().getStatus(serverInfo);
            // windows下等待3秒后再检测一次
            if (serverInfo.getServerstatus() == 5 || serverInfo.getServerstatus() == 1) {
                return WarnRawDataList.newWarnRawDataList(true);
            }
        }
        return WarnRawDataList.newWarnRawDataList(false);
    }
}
