package weaver.monitor.robot.core.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.core.http.RobotHttpServer;
import weaver.monitor.robot.core.util.MonitroConfig;

/**
 * The robot's packet link to the monitor. On connecting it registers its machine, its HTTP
 * port, the token that port asks for, and its folder; when the link drops it connects again after ten seconds. The monitor's
 * packets go to the handlers they name.
 */
public class RobotClient {

    public static final String REGISTER_HANDLER = "RobotRegisterHandler";

    /**
     * The class of a packet handler of the monitor's: module, handler.
     */
    public static final String HANDLER_CLASS = "weaver.monitor.robot.%s.handler.%s";

    private static final Logger logger = LogManager.getLogger(RobotClient.class);

    private final MonitroConfig config;
    private final int httpPort;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Map<String, BasePacketHandler> handlers = new ConcurrentHashMap<>();

    public RobotClient(MonitroConfig config, int httpPort) {
        this.config = config;
        this.httpPort = httpPort;
    }

    public void connect() {
        ChannelFuture future = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new LineBasedFrameDecoder(16 * 1024 * 1024),
                                new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8),
                                new MonitorLinkHandler());
                    }
                }).connect(config.monitorHost, config.monitorPort);
        future.addListener(result -> {
            if (!result.isSuccess()) {
                logger.info("monitor {}:{} not reachable, trying again in 10s", config.monitorHost, config.monitorPort);
                reconnect();
            }
        });
    }

    private void reconnect() {
        group.schedule(this::connect, 10, TimeUnit.SECONDS);
    }

    private class MonitorLinkHandler extends SimpleChannelInboundHandler<String> {

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            SendMsgProcessor.getInstance().setServer(ctx.channel(), config.ip);
            Map<String, Object> register = new HashMap<>();
            register.put("port", httpPort);
            register.put("dir", config.resinHome);
            register.put("token", RobotHttpServer.TOKEN);
            SendMsgProcessor.getInstance().sendDataToServer("server", REGISTER_HANDLER, register);
            logger.info("connected to the monitor at {}:{}", config.monitorHost, config.monitorPort);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            logger.info("link to the monitor lost");
            reconnect();
        }

        /**
         * Runs the packet through the handler it names in the plugin of its module; a failing
         * packet is logged and the link goes on.
         */
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) {
            logger.info("packet from the monitor: {}", line);
            try {
                DataPacket packet = DataPacket.parse(line);
                handlers.computeIfAbsent(String.format(HANDLER_CLASS, packet.getModule(), packet.getHandler()), name -> {
                    try {
                        return (BasePacketHandler) Class.forName(name).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("no packet handler " + name, e);
                    }
                }).run(packet);
            } catch (Exception e) {
                logger.error("packet from the monitor failed: {}", line, e);
            }
        }
    }
}
