package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs commands on the monitor's machine.
 */
public class UtilShell {

    private static final UtilShell INSTANCE = new UtilShell();

    public static UtilShell getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the command (in the folder, when not null, given the input, when not empty) and answers
     * the lines it printed, errors included, joined by the separator. A command still running
     * after the timeout is ended; what it printed until then is answered.
     */
    public String doLinuxShell(List<String> command, File directory, String input, long timeoutMillis, String lineSeparator) {
        File output = null;
        try {
            output = File.createTempFile("shell", ".out");
            Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).redirectOutput(output).start();
            try (OutputStream in = process.getOutputStream()) {
                if (input != null && !input.isEmpty()) {
                    in.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
            return String.join(lineSeparator, Files.readAllLines(output.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            if (output != null) {
                output.delete();
            }
        }
    }

    /**
     * Runs the command with sh (in the folder, when not null, given the input, when not null) and
     * answers what it printed; a timeout of 0 waits until it ends.
     */
    public static String doLinuxShellByJava(String cmd, long timeoutMillis, File directory, String input) {
        return INSTANCE.doLinuxShell(Arrays.asList("sh", "-c", cmd), directory, input, timeoutMillis > 0 ? timeoutMillis : Long.MAX_VALUE, "\n");
    }
}
