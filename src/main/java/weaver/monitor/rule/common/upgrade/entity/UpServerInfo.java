package weaver.monitor.rule.common.upgrade.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

import lombok.Data;
import weaver.monitor.bean.MachineInfo;

/**
 * A registered service as the upgrade sees it: its id, name, type, folder and machine.
 */
@Data
public class UpServerInfo {

    private String serverId;

    private String serverName;

    private String serverType;

    private String serverDir;

    private String projectName;

    private String dataId;

    private String installPath;

    private int includeEb;

    private boolean special;

    @JSONField(serialize = false, deserialize = false)
    private MachineInfo machineInfo;

    private Map<String, String> versionMap;

    /**
     * The service and its machine, for messages: name(ip).
     */
    @JSONField(serialize = false)
    public String getMainInfoMsg() {
        return serverName + "(" + (machineInfo == null ? "" : machineInfo.getIp()) + ")";
    }

    public JSONObject toJSONObject() {
        return (JSONObject) JSONObject.toJSON(this);
    }
}
