package weaver.monitor.rule.common.ui.systemMigration.services;

/**
 * The node migration wizard (Tomcat deployment): the node copy's steps, but the source servers
 * are stopped and deleted once copied.
 */
public class NodeMigrationService extends NodeCopyMigrtaionService {

    /**
     * Whether a node migration task is open.
     */
    public static boolean copyFlag = false;

    @Override
    protected String kind() {
        return "move";
    }

    @Override
    protected boolean move() {
        return true;
    }

    @Override
    protected void setCopyFlag(boolean flag) {
        copyFlag = flag;
    }
}
