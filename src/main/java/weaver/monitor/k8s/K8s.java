package weaver.monitor.k8s;

/**
 * The cluster the new containers run in.
 */
public class K8s {

    public static final BaseTools K8S_COMMON_TOOLS = new BaseTools();
}
