package weaver.monitor.netty.api.sendmsg;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * Sends packets over the packet link: the monitor to a connected robot, by its client id, and a
 * robot to the monitor, signed with the robot's ip.
 */
public class SendMsgProcessor {

    private static final SendMsgProcessor INSTANCE = new SendMsgProcessor();

    private final Map<String, Channel> clients = new ConcurrentHashMap<>();

    private volatile Channel server;
    private volatile String ip;

    public static SendMsgProcessor getInstance() {
        return INSTANCE;
    }

    public void register(String clientId, Channel channel) {
        clients.put(clientId, channel);
    }

    public void unregister(String clientId) {
        clients.remove(clientId);
    }

    public void sendDataToClient(String clientId, String module, String handler, Object data) {
        Channel channel = clientId == null ? null : clients.get(clientId);
        if (channel == null || !channel.isActive()) {
            throw new IllegalStateException("client " + clientId + " is not connected");
        }
        DataPacket packet = new DataPacket();
        packet.setModule(module);
        packet.setHandler(handler);
        packet.setBody(data);
        channel.writeAndFlush(packet.toLine());
    }

    /**
     * The robot's link to the monitor, and the robot's ip.
     */
    public void setServer(Channel server, String ip) {
        this.server = server;
        this.ip = ip;
    }

    public void sendDataToServer(String module, String handler, Object data) {
        Channel channel = server;
        if (channel == null || !channel.isActive()) {
            throw new IllegalStateException("not connected to the monitor");
        }
        DataPacket packet = new DataPacket();
        packet.setModule(module);
        packet.setHandler(handler);
        packet.setSign(ip);
        packet.setIp(ip);
        packet.setBody(data);
        channel.writeAndFlush(packet.toLine());
    }
}
