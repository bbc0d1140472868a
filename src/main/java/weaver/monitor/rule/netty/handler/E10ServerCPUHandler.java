/*
 * Stores each incoming CPU packet as a new row, using the packet sign as the server id and the
 * body's string form as the CPU percentage.
 */
package weaver.monitor.rule.netty.handler;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.mapper.ServerCpuDateMapper;
import weaver.monitor.util.SpringContextUtil;

public class E10ServerCPUHandler extends BaseE10ServiceJvmHandler implements BasePacketHandler {

    private static ServerCpuDateMapper serverCpuDateMapper =  SpringContextUtil.getBean(ServerCpuDateMapper.class);

    @Override
    public Object run(DataPacket message) {
        // Any failure, such as a null body, is printed and swallowed, so the handler always
        // returns null.
        try {
            Object body = message.getBody();
             serverCpuDateMapper.insert(ServerCpuData.builder()
                    .serverId(message.getSign())
                    .cpuPercent(body.toString())
                    .build()
            );
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
