package weaver.monitor.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which packet-link client each machine's robot is connected as.
 */
public class MonitorAgentManager {

    private static final MonitorAgentManager INSTANCE = new MonitorAgentManager();

    private final Map<String, String> clientIdByMachineId = new ConcurrentHashMap<>();

    public static MonitorAgentManager getInstance() {
        return INSTANCE;
    }

    public void bind(String machineId, String clientId) {
        clientIdByMachineId.put(machineId, clientId);
    }

    public void unbindClient(String clientId) {
        clientIdByMachineId.values().remove(clientId);
    }

    public String getClientIdByMachineId(String machineId) {
        return clientIdByMachineId.get(machineId);
    }
}
