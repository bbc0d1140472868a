package weaver.monitor.rule.common.ui.systemMigration.util;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.websocket.SendWsProcessor;

/**
 * Sends the progress of a migration to its page over the websocket, as {type, msg}: type 0 a
 * step, 1 stopped on an error, 2 finished, 4 an around service failed to install.
 */
public class MigrationWsUtil {

    /**
     * Whether a pack is running.
     */
    public static boolean isPackageing = false;

    private final String targetPage;

    public MigrationWsUtil(String targetPage) {
        this.targetPage = targetPage;
    }

    public void sendWsMessage(String msg, int type) {
        SystemMigrationLogger.info(msg);
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("msg", msg);
        SendWsProcessor.getInstance().sendWebsocket(targetPage, message.toJSONString());
    }
}
