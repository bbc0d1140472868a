package weaver.monitor.netty.handler;

import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * Handles the packets sent to it by name; one instance serves every packet.
 */
public interface BasePacketHandler {

    Object run(DataPacket message);
}
