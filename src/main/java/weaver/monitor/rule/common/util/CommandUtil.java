package weaver.monitor.rule.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import weaver.monitor.robot.core.util.UtilShell;

/**
 * Runs shell commands on the monitor's machine.
 */
public class CommandUtil {

    /**
     * Runs the command with sh and answers what it printed.
     */
    public static String execSystemCommand(String cmd) {
        try {
            return UtilShell.doLinuxShellByJava(cmd);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
