package weaver.monitor.k8s.kubectl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import weaver.monitor.common.SystemSetting;

/**
 * The kubectl command of the cluster the new containers run in (setting kubectl.command, by
 * default kubectl on the path).
 */
public class KubectlTools {

    /**
     * The port of the server's service, or null when the cluster has no such service.
     */
    public static String getPort(String serverName) throws IOException, InterruptedException {
        String port = kubectl(10000L, "get", "service", serverName, "-o", "jsonpath={.spec.ports[0].port}");
        return port == null || port.trim().isEmpty() ? null : port.trim();
    }

    /**
     * What kubectl printed, or null when it failed or did not end within the timeout.
     */
    public static String kubectl(long timeoutMillis, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(SystemSetting.getProperty("kubectl.command", "kubectl"));
        command.addAll(Arrays.asList(args));
        File output = File.createTempFile("kubectl", ".out");
        try {
            Process process = new ProcessBuilder(command).redirectOutput(output).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return null;
            }
            return process.exitValue() == 0 ? new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8) : null;
        } finally {
            output.delete();
        }
    }
}
