package weaver.monitor.secondDev.warn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weaver.monitor.rule.secondev.common.SendMsgRs;
import weaver.monitor.rule.secondev.common.WarnWayPlugin;

/**
 * A second-development warn way that keeps what it is given to send.
 */
public class RecordingWarnWay implements WarnWayPlugin {

    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    @Override
    public SendMsgRs sendMessage(String ip, String title, String message, String type) {
        SENT.add(message);
        SendMsgRs result = new SendMsgRs();
        result.setMsg("ok");
        return result;
    }
}
