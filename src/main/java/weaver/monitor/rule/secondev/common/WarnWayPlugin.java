package weaver.monitor.rule.secondev.common;

/**
 * A way of sending warnings written in a second development (a warn way row names its class).
 */
public interface WarnWayPlugin {

    SendMsgRs sendMessage(String ip, String title, String message, String type);
}
