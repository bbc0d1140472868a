// Stand-in for the message centre that sends warnings by SMS, IM and mail: logs each message
// and keeps it in SENT ("channel message"); a way's channel is its id.
package weaver.monitor.rule.common.ui.services.mc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.warn.WarnWayEmployee;

public class MCHelper {

    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    private static final Logger logger = Logger.getLogger(MCHelper.class);

    @Data
    public static class SendMsgRs {
        private String msg;
    }

    public static SendMsgRs sendMessage(String ip, String title, String message, String type, String filterKey,
                                        List<Integer> channels, List<WarnWayEmployee> employees) {
        logger.info("message centre {} {} {}: {} to {} (type {}, key {})", channels, ip, title, message, employees, type, filterKey);
        for (Integer channel : channels) {
            SENT.add(channel + " " + message);
        }
        SendMsgRs result = new SendMsgRs();
        result.setMsg("ok");
        return result;
    }

    public static Integer getWarnWayMapMCParames(String warnWayId) {
        return Integer.valueOf(warnWayId);
    }
}
