package weaver.monitor.rule.common.middleware;

import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * What the machines that run the services are.
 */
public class MiddlewareContext {

    /**
     * Whether the machine with this ip has an ARM processor (uname -m run there by its robot).
     */
    public static boolean isArm(String ip) {
        String machine = XcShellUtils.doLinuxShellRemote(ip, "uname -m");
        return machine != null && (machine.contains("aarch64") || machine.contains("arm"));
    }
}
