package weaver.monitor.rule.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

/**
 * Pushes what the monitor knows of the system to the outside services that ask for it, each at
 * the address of its setting (read anew each time): the security service
 * (security.service.url), the data warehouse (data.model.url), the cloud store
 * (cloud.store.url) and contract management (contract.service.url). A push that is not answered
 * with 200 fails. The cloud upgrade service (cloud.upgrade.url) rolls a product back to a version.
 */
public class OutputMessageService {

    public static final String ECODE_SERVICE = "weaver-ecode-service";
    public static final String EBUILDER_SERVICE = "weaver-ebuilder-runtime-service";

    /**
     * Whether the system runs in docker (setting dockerEnv = 1), where nothing is pushed.
     */
    public static boolean isDockerEnv() {
        return "1".equals(SystemSetting.getRealProperty("dockerEnv", "0"));
    }

    private static String url(String key, String defaultValue) {
        return SystemSetting.getRealProperty(key, defaultValue);
    }

    private static String securityUrl() {
        return url("security.service.url", "http://127.0.0.1:8097/security");
    }

    private static void post(String url, Object body) {
        HttpClient.HttpResult result = HttpClient.doPostJson(url, body);
        if (result.code != 200) {
            throw new IllegalStateException(url + " answered " + result.code + ": " + result.entity);
        }
    }

    /**
     * Whether the security service answers.
     */
    public static boolean checkSecurityStatus() {
        return HttpClient.doGetForLicense(securityUrl() + "/status").code == 200;
    }

    private static List<JSONObject> describe(List<ServerInfo> servers) {
        return servers.stream().map(server -> {
            JSONObject item = new JSONObject(true);
            item.put("id", server.getId());
            item.put("serverName", server.getServerName());
            item.put("ip", server.getMachineInfo() == null ? null : server.getMachineInfo().getIp());
            item.put("port", server.getServerport());
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * The servers, with their ip and port, to the security service.
     */
    public static void securityServerList() {
        post(securityUrl() + "/serverList", describe(ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()));
    }

    /**
     * The services the system is made of, by name, to the security service.
     */
    public static void writerEcversionData() {
        post(securityUrl() + "/ecVersion", ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                .map(ServerInfo::getServerName).collect(Collectors.toCollection(TreeSet::new)));
    }

    /**
     * The hosts (the ips of the machines) and the addresses (ip:port of the servers) that the
     * security service lets through.
     */
    public static void writerSecuritHostAndRefList() {
        JSONObject body = new JSONObject(true);
        body.put("hosts", MachineInfoManager.getInstance().getEnableMachineInfo().stream().map(MachineInfo::getIp).collect(Collectors.toList()));
        body.put("refs", ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                .filter(server -> server.getMachineInfo() != null && server.getServerport() != null)
                .map(ServerInfo::getIpPortServer).collect(Collectors.toList()));
        post(securityUrl() + "/hostAndRefList", body);
    }

    /**
     * The servers with their config on the Nacos config server to the data warehouse.
     */
    public static void AllServerNacosMsgToDataModel() {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                .filter(server -> server.getDataId() != null).collect(Collectors.toList());
        List<JSONObject> body = describe(servers);
        for (int i = 0; i < servers.size(); i++) {
            body.get(i).put("dataId", servers.get(i).getDataId());
            body.get(i).put("config", NacosUtil.getConfig(servers.get(i).getDataId(), "DEFAULT_GROUP"));
        }
        post(url("data.model.url", "http://127.0.0.1:8097/datamodel"), body);
    }

    /**
     * The code-service servers to the cloud store.
     */
    public static void getEcodeServiceNeedData() {
        post(url("cloud.store.url", "http://127.0.0.1:8097/cloudstore"),
                describe(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(ECODE_SERVICE)));
    }

    /**
     * The low-code runtime servers to contract management.
     */
    public static void ebuilderServiceData() {
        post(url("contract.service.url", "http://127.0.0.1:8097/contract"),
                describe(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(EBUILDER_SERVICE)));
    }

    /**
     * Asks the cloud upgrade service to roll the product back to the version; its answer, or
     * why it failed.
     */
    public String roolBackVersion(String productName, String version) {
        if (productName == null || productName.trim().isEmpty() || version == null || version.trim().isEmpty()) {
            return "未传入正确参数";
        }
        JSONObject body = new JSONObject(true);
        body.put("productName", productName);
        body.put("version", version);
        HttpClient.HttpResult result = HttpClient.doPostJson(url("cloud.upgrade.url", "http://127.0.0.1:8097/cloudupgrade") + "/rollBack", body);
        if (result.code != 200) {
            ToolUpgradeLogger.info("云端回滚服务版本失败:" + result.code + " " + result.entity);
            return "回滚失败:" + result.code + " " + result.entity;
        }
        ToolUpgradeLogger.info("云端回滚服务版本完成:" + productName + " " + version);
        return "回滚完成:" + result.entity;
    }
}
