package weaver.monitor.rule.netty.entity;

/**
 * A message to the upgrade page: a title and a text.
 */
public class WSMsgBody {

    private String title;

    private String msg;

    public WSMsgBody change(String title, String msg) {
        this.title = title;
        this.msg = msg;
        return this;
    }

    @Override
    public String toString() {
        return title + ":" + msg;
    }
}
