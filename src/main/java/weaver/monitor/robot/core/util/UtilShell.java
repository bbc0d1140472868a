package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

/**
 * Runs shell commands on the robot's machine.
 */
public class UtilShell {

    private static final UtilShell INSTANCE = new UtilShell();

    /**
     * A folder holding the docker command that the commands find first on their PATH, or null.
     */
    private static volatile File commandFolder;

    public static UtilShell getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the command line (setting docker.command) the docker command of the commands run
     * from now on; a blank one leaves the machine's docker.
     */
    public static void setDockerCommand(String commandLine) throws IOException {
        if (commandLine == null || commandLine.trim().isEmpty()) {
            return;
        }
        File folder = Files.createTempDirectory("docker-command").toFile();
        File docker = new File(folder, "docker");
        Files.write(docker.toPath(), ("#!/bin/sh\nexec " + commandLine + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        docker.setExecutable(true);
        commandFolder = folder;
    }

    /**
     * Runs the command with sh and answers what it printed, its errors after its output.
     */
    public static String doLinuxShellByJava(String command) throws IOException {
        return doLinuxShellByJava(command, false);
    }

    /**
     * As doLinuxShellByJava(command); with checked, a command that fails (exits with another code
     * than 0) throws what it printed.
     */
    public static String doLinuxShellByJava(String command, boolean checked) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true);
        if (commandFolder != null) {
            builder.environment().put("PATH", commandFolder + File.pathSeparator + System.getenv("PATH"));
        }
        Process process = builder.start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0 && checked) {
                throw new IOException(output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return output;
    }
}
