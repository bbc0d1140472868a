package weaver.monitor.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * The monitor's packet port: reads the robots' packets, one JSON object a line, and hands each to
 * the handler it names in weaver.monitor.rule.netty.handler. A robot's connection is bound to its
 * machine when the machine is known by the packet's ip.
 */
@Component
public class PacketServer {

    public static final String HANDLER_PACKAGE = "weaver.monitor.rule.netty.handler";

    private static final Logger logger = Logger.getLogger(PacketServer.class);

    private final Map<String, BasePacketHandler> handlers = new ConcurrentHashMap<>();

    @Value("${netty.host}")
    private String host;

    @Value("${netty.port}")
    private int port;

    private EventLoopGroup boss;
    private EventLoopGroup workers;
    private Channel serverChannel;

    public void start() throws InterruptedException {
        boss = new NioEventLoopGroup(1);
        workers = new NioEventLoopGroup();
        serverChannel = new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new LineBasedFrameDecoder(16 * 1024 * 1024),
                                new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8),
                                new PacketChannelHandler());
                    }
                }).bind(host, port).sync().channel();
        logger.info("packet port listening on {}:{}", host, getPort());
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    @PreDestroy
    public void stop() {
        if (serverChannel != null) {
            serverChannel.close();
        }
        if (boss != null) {
            boss.shutdownGracefully();
        }
        if (workers != null) {
            workers.shutdownGracefully();
        }
    }

    /**
     * Runs the packet through the handler it names; a failing packet is logged and the link goes on.
     */
    public void dispatch(DataPacket packet) {
        try {
            BasePacketHandler handler = handlers.computeIfAbsent(packet.getHandler(), name -> {
                try {
                    return (BasePacketHandler) Class.forName(HANDLER_PACKAGE + "." + name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("no packet handler " + name, e);
                }
            });
            handler.run(packet);
        } catch (Exception e) {
            logger.error("packet {} from {} failed", packet.getHandler(), packet.getIp(), e);
        }
    }

    private class PacketChannelHandler extends SimpleChannelInboundHandler<String> {

        private String machineId;

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            SendMsgProcessor.getInstance().register(clientId(ctx), ctx.channel());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            SendMsgProcessor.getInstance().unregister(clientId(ctx));
            MonitorAgentManager.getInstance().unbindClient(clientId(ctx));
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) {
            if (line.trim().isEmpty()) {
                return;
            }
            DataPacket packet;
            try {
                packet = DataPacket.parse(line);
            } catch (Exception e) {
                logger.error("unreadable packet from {}: {}", ctx.channel().remoteAddress(), line, e);
                return;
            }
            if (machineId == null && packet.getIp() != null) {
                machineId = MachineInfoManager.getInstance().getMachineIdByIp(packet.getIp());
                if (machineId != null) {
                    MonitorAgentManager.getInstance().bind(machineId, clientId(ctx));
                }
            } else if (machineId != null && MonitorAgentManager.getInstance().getClientIdByMachineId(machineId) == null) {
                // another link of the machine took the binding and is gone: this one holds it again
                MonitorAgentManager.getInstance().bind(machineId, clientId(ctx));
            }
            dispatch(packet);
        }

        private String clientId(ChannelHandlerContext ctx) {
            return ctx.channel().id().asLongText();
        }
    }
}
