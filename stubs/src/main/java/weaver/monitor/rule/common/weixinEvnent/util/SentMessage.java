// Stand-in for the WeChat event sender that pushes warnings to WeChat: logs each message and
// keeps it in SENT ("level ip message", or "ip message" for a message sent without a level).
package weaver.monitor.rule.common.weixinEvnent.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.warn.WarnLevel;

public class SentMessage {

    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    private static final Logger logger = Logger.getLogger(SentMessage.class);

    private static final SentMessage INSTANCE = new SentMessage();

    public static SentMessage getInstance() {
        return INSTANCE;
    }

    public String message(String ip, String message, String type, String filterKey, WarnLevel level, String serverId) {
        logger.info("weixin {} {} {} (type {}, key {}, server {})", level, ip, message, type, filterKey, serverId);
        SENT.add(level + " " + ip + " " + message);
        return "ok";
    }

    public String message(String ip, String message, String type, String filterKey, WarnLevel level) {
        return message(ip, message, type, filterKey, level, null);
    }

    public String message(String ip, String message, String type, String filterKey) {
        logger.info("weixin {} {} (type {}, key {})", ip, message, type, filterKey);
        SENT.add(ip + " " + message);
        return "ok";
    }
}
