package weaver.monitor.monitorX.bean;

import java.util.Map;

import lombok.Data;

/**
 * One connection or thread pool of a server, as its statistics name it.
 */
@Data
public class DruidPoolInfo {
    private String name;
    private int activeCount;
    private int initialSize;
    private int maxActive;

    public static DruidPoolInfo mapToDruidPoolInfo(Map<String, Object> map) {
        DruidPoolInfo info = new DruidPoolInfo();
        info.setName(String.valueOf(map.get("Name")));
        info.setActiveCount(toInt(map.get("ActiveCount")));
        info.setInitialSize(toInt(map.get("InitialSize")));
        info.setMaxActive(toInt(map.get("MaxActive")));
        return info;
    }

    private static int toInt(Object value) {
        return value == null ? 0 : Integer.parseInt(String.valueOf(value));
    }
}
