package weaver.monitor.robot.core.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Runs shell commands on the robot's machine.
 */
public class UtilShell {

    private static final UtilShell INSTANCE = new UtilShell();

    public static UtilShell getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the command with sh and answers what it printed, its errors after its output.
     */
    public static String doLinuxShellByJava(String command) throws IOException {
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return output;
    }
}
