package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class ServiceUtil {

    /**
     * The front ends registered with the monitor (servers named e10-front), each with its server
     * folder as its build folder.
     */
    public static List<FrontInfo> getFrontInfoList() {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front").stream()
                .filter(serverInfo -> serverInfo.getMachineInfo() != null)
                .map(serverInfo -> {
                    FrontInfo frontInfo = new FrontInfo();
                    frontInfo.setBuildPath(serverInfo.getServerDir());
                    frontInfo.setIp(serverInfo.getMachineInfo().getIp());
                    frontInfo.setMachineId(serverInfo.getMachineId());
                    frontInfo.setServerId(serverInfo.getId());
                    return frontInfo;
                })
                .collect(Collectors.toList());
    }

    /**
     * Whether the server runs in docker: setting docker.deploy.&lt;serverName&gt; = 1.
     */
    public static boolean isDockerDeploy(String serverName) {
        return "1".equals(SystemSetting.getProperty("docker.deploy." + serverName, "0"));
    }

    /**
     * How the server is deployed: "docker" (setting docker.deploy.&lt;serverName&gt; = 1) or "normal".
     */
    public static String getServerDeployType(String serverName) {
        return isDockerDeploy(serverName) ? "docker" : "normal";
    }

    /**
     * Whether the server runs in the new containers (Kubernetes): setting
     * k8s.deploy.&lt;serverName&gt; = 1.
     */
    public static boolean isK8sDeploy(String serverName) {
        return "1".equals(SystemSetting.getProperty("k8s.deploy." + serverName, "0"));
    }

    /**
     * Whether the around servers run in containers: the system is deployed in containers.
     */
    public static boolean isAroundServerContainerEnv() {
        return ContainerUtil.isContainerDeploy();
    }

    /**
     * Where the product's (E10) micro services are installed: for each machine, ip and
     * configPath, the folder that holds their folders.
     */
    public static List<Map<String, Object>> getE10ServerInfo(String product) {
        List<Map<String, Object>> places = new ArrayList<>();
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (!(product + "_MICRO").equals(server.getServertype()) || server.getMachineInfo() == null) {
                continue;
            }
            Map<String, Object> place = new HashMap<>();
            place.put("ip", server.getMachineInfo().getIp());
            place.put("configPath", new File(server.getServerDir()).getParent());
            if (!places.contains(place)) {
                places.add(place);
            }
        }
        return places;
    }

    /**
     * The status of the system's installation (table server_install_task; 4 is a finished one):
     * the highest of its tasks, 0 when there is none.
     */
    public static int getInstallStatus() {
        Integer status = SpringContextUtil.getBean(JdbcTemplate.class).queryForObject("select max(status) from server_install_task", Integer.class);
        return status == null ? 0 : status;
    }

    /**
     * Whether the installation task installs the system in containers (its install config
     * isContainer = 1).
     */
    public static boolean isContainer(String taskId) {
        return "1".equals(InstallConfigUtil.getConfig(taskId, "isContainer"));
    }

    /**
     * Checks that every E10 service is registered with its id, as the ebuilder services are
     * found by it; the answer names those that are not.
     */
    public static weaver.monitor.controller.JsonResponse syncEbServerId() {
        weaver.monitor.controller.JsonResponse response = new weaver.monitor.controller.JsonResponse();
        List<String> missing = new ArrayList<>();
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if ("E10_MICRO".equals(server.getServertype()) && (server.getId() == null || server.getId().trim().isEmpty())) {
                missing.add(server.getServerName());
            }
        }
        response.setSuccess(missing.isEmpty());
        response.setData(missing.isEmpty() ? "" : missing.toString());
        return response;
    }

    /**
     * Whether the server runs in a container.
     */
    public static boolean isContainerServer(String serverName) {
        return isDockerDeploy(serverName) || isK8sDeploy(serverName);
    }
}
