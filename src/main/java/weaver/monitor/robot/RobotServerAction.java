package weaver.monitor.robot;

import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The servers on the robots' machines.
 */
public class RobotServerAction {

    private static final Logger logger = Logger.getLogger(RobotServerAction.class);

    private static final RobotServerAction INSTANCE = new RobotServerAction();

    public static RobotServerAction getInstance() {
        return INSTANCE;
    }

    /**
     * Checks every registered server now, so that its recorded status is current, and answers
     * them.
     */
    public List<ServerInfo> getServerlist() {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo server : servers) {
            try {
                server.setServerstatus(ServerAction.getInstance().getStatus(server).getServerstatus());
            } catch (RuntimeException e) {
                logger.error("status of server {} not checked", server.getId(), e);
            }
        }
        return servers;
    }
}
