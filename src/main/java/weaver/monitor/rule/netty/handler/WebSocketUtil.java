package weaver.monitor.rule.netty.handler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Sends a task's messages to its upgrade page over the monitor's websocket.
 */
public class WebSocketUtil {

    private static final Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    public void send(WSMsgBody body, String targetPage, long delay, boolean log) {
        if (log) {
            logger.info("[" + targetPage + "] " + body);
        }
        SendWsProcessor.getInstance().sendWebsocket(targetPage, body.toJson());
    }
}
