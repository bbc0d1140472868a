package weaver.monitor.util;

import weaver.monitor.rule.common.util.CommandUtil;

/**
 * Shell commands on the monitor's machine.
 */
public class LinuxOP {

    /**
     * Runs the command with sh and answers what it printed.
     */
    public static String doLinuxShellLocal(String cmd) {
        return CommandUtil.execSystemCommand(cmd);
    }
}
