package weaver.monitor.rule.common.ui.services;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * What the services of the installation and of the server pages share.
 */
public class InstallBaseService {

    protected Logger logger = Logger.getLogger(getClass());

    /**
     * The address of the system's pages: its front end (e10-front) as http://ip:port, or null
     * when none is registered.
     */
    public String getE10Addr() {
        List<ServerInfo> fronts = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front");
        if (fronts.isEmpty() || fronts.get(0).getMachineInfo() == null) {
            return null;
        }
        return "http://" + fronts.get(0).getMachineInfo().getIp() + ":" + fronts.get(0).getServerport();
    }

    /**
     * The password of the around server of that type (table around_server), "" when there is none.
     */
    public String getPassWordByType(String serverName) {
        List<String> passwords = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select password from around_server where type = ? and deleted = 0", String.class, serverName);
        return passwords.isEmpty() || passwords.get(0) == null ? "" : passwords.get(0);
    }

    /**
     * Whether the server was installed in the containers: the system is deployed in containers and
     * the server runs in docker.
     */
    public boolean isServerHadInstallInContainerDeploy(String serverName) {
        return ContainerUtil.isContainerDeploy() && ServiceUtil.isDockerDeploy(serverName);
    }
}
