package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.services.aroundInstall.BaseInstallHelper;
import weaver.monitor.rule.common.util.StringUtils;

/**
 * Installs ELK in containers, from the image packages of the installation package: elasticsearch
 * (port 9200) and kibana (port 5601) on the monitor's machine (setting local.intranet.ip), and
 * filebeat on each machine of the E10 services, reading the logs folders of the E10 services
 * there into that elasticsearch. Logged under addelk.
 */
public class InstallELKService extends BaseInstallHelper {

    private static final String LOG = "addelk";

    public JsonResponse addelk() {
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machineInfo == null) {
            return failed("未找到运维平台所在机器:" + ip);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        boolean es = runContainer(ip, "elasticsearch", "-e discovery.type=single-node -p 9200:9200", "", "/usr/share/elasticsearch/bin/elasticsearch --version");
        result.put("elasticsearch", es);
        if (!es) {
            return failed("elasticsearch 安装失败，请查看addelk日志");
        }
        result.put("kibana", runContainer(ip, "kibana", "-e ELASTICSEARCH_HOSTS=http://" + ip + ":9200 -p 5601:5601", "", "/usr/share/kibana/bin/kibana --version"));
        for (MachineInfo machine : MachineInfoManager.getInstance().getEnableE10_MicroAndE10FrontMachineInfo()) {
            result.put("filebeat " + machine.getIp(), installFileBeatForOneMachine(machine.getId()));
        }
        return successed(result);
    }

    /**
     * Filebeat on the machine, reading the logs folders of its E10 services; whether it runs.
     */
    public Object installFileBeatForOneMachine(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        StringBuilder volumes = new StringBuilder();
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(machineInfo.getIp())) {
            if ("E10_MICRO".equalsIgnoreCase(server.getServertype()) && StringUtils.isNotBlank(server.getInstallPath())) {
                String logs = server.getInstallPath() + File.separator + "logs";
                volumes.append("-v ").append(logs).append(":").append(logs).append(":ro ");
            }
        }
        String esHost = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE() + ":9200";
        return runContainer(machineInfo.getIp(), "filebeat", volumes.toString().trim(),
                "-E 'output.elasticsearch.hosts=[\"" + esHost + "\"]'", "/usr/share/filebeat/filebeat version");
    }

    /**
     * Loads the image of the service on the machine and runs it as a container of that name
     * (one standing before is removed); whether the check command then runs in it.
     */
    private boolean runContainer(String ip, String name, String options, String args, String check) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        if (!loadImage(ip, name)) {
            writeLog(LOG, "", String.format("[%s] %s 加载镜像失败", ip, name));
            return false;
        }
        Map<String, String> imageInfo = getImageInfo(name, machineId);
        String image = imageInfo.get("imageName") + ":" + imageInfo.get("imageTag");
        if (!MiddlewareContext.isArm(ip)) {
            image = "reg.vendor.example/e10/" + image;
        }
        String cmd = ("docker run --restart=always --name " + name + " " + options + " -itd " + image + " " + args).trim();
        writeLog(LOG, "", String.format("[%s] 删除%s结果[%s]", ip, name, doLinux(machineId, "docker rm -f " + name, "")));
        writeLog(LOG, "", String.format("[%s] 开始执行命令：%s 结果[%s]", ip, cmd, doLinux(machineId, cmd, "")));
        String checkResult = doLinux(machineId, "docker exec " + name + " " + check, "");
        writeLog(LOG, "", String.format("[%s] 检测%s结果[%s]", ip, name, checkResult));
        return StringUtils.isNotBlank(checkResult) && !checkResult.contains("No such container") && !checkResult.contains("Error");
    }
}
