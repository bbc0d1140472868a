package weaver.monitor.netty.api.sendmsg;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * Sends packets over the packet link: the monitor to a connected robot, by its client id.
 */
public class SendMsgProcessor {

    private static final SendMsgProcessor INSTANCE = new SendMsgProcessor();

    private final Map<String, Channel> clients = new ConcurrentHashMap<>();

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
}
