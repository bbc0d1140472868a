package weaver.monitor.robot.e10.handler;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.e10.controller.ControllerE10;
import weaver.monitor.rule.update.ApmAgent;

/**
 * Loads the APM agent into a server on this machine when the monitor asks (ApmStatusHandler; the
 * body is the server, by its id): as ApmAgent does on the monitor's machine, the jar staged in
 * copyFile of the robot's home is copied into the server's weaverAgent folder and attached to its
 * process.
 */
public class AttachApmAgentHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        String id = ((JSONObject) message.getBody()).getString("id");
        ServerInfo server = ServerInfoManager.getInstance().getAllServerInfos().stream()
                .filter(serverInfo -> id.equals(serverInfo.getId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no server " + id + " on this machine"));
        File weaverAgentTargetDir = new File(server.getServerDir(), "weaverAgent");
        ApmAgent.AgentLoader.copy(weaverAgentTargetDir, MonitroConfig.init().resinHome);
        try {
            ApmAgent.AgentLoader.attach((int) ControllerE10.pidOf(server), weaverAgentTargetDir);
        } catch (Exception e) {
            throw new IllegalStateException("the APM agent can't be loaded into " + server.getServerName(), e);
        }
        return null;
    }
}
