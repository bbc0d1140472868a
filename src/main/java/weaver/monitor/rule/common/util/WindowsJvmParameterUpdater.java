package weaver.monitor.rule.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The PowerShell commands that read and rewrite the JVM of a Tomcat run as a Windows service: its
 * Procrun registry key holds the jvm.dll (Jvm) and the JVM options (Options, and Options9 for Java
 * 9 and later). The commands hold no double quote, so they run the same here and through a robot
 * (inside powershell.exe -Command "...").
 */
public class WindowsJvmParameterUpdater {

    private static String javaKey(String serverName) {
        return "'HKLM:\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\" + serverName.replace("'", "''")
                + "\\Parameters\\Java'";
    }

    /**
     * Prints the JDK folder: the service's jvm.dll without its bin\server\jvm.dll (or
     * jre\bin\server\jvm.dll).
     */
    public static String getJdkPathCommand(String serverName, boolean isMaster, String ip) {
        return "(Get-ItemProperty -Path " + javaKey(serverName) + ").Jvm -replace '\\\\(jre\\\\)?bin\\\\(server|client)\\\\jvm\\.dll$',''";
    }

    /**
     * Prints the service's Options, one a line.
     */
    public static String getOptionsCommand(String serverName, boolean isMaster, String ip) {
        return "(Get-ItemProperty -Path " + javaKey(serverName) + ").Options";
    }

    public static String getOptions9Command(String serverName, boolean isMaster, String ip) {
        return "(Get-ItemProperty -Path " + javaKey(serverName) + ").Options9";
    }

    /**
     * The values PowerShell printed for a multi-string, one a line.
     */
    public static String[] parsePowerShellArray(String output) {
        if (output == null) {
            return new String[0];
        }
        return Arrays.stream(output.split("\\r?\\n")).map(String::trim).filter(line -> !line.isEmpty()).toArray(String[]::new);
    }

    public static String[] updateOptions(String[] options) {
        return Arrays.stream(options).filter(option -> !JvmParameterUpdater.isRemoved(option)).toArray(String[]::new);
    }

    public static String[] updateOptions9(String[] options) {
        return updateOptions(options);
    }

    public static String getSetOptionsCommand(String serverName, String[] options, boolean isMaster, String ip) {
        return setCommand(serverName, "Options", options);
    }

    public static String getSetOptions9Command(String serverName, String[] options, boolean isMaster, String ip) {
        return setCommand(serverName, "Options9", options);
    }

    private static String setCommand(String serverName, String name, String[] values) {
        return "Set-ItemProperty -Path " + javaKey(serverName) + " -Name " + name + " -Type MultiString -Value @("
                + Arrays.stream(values).map(value -> "'" + value.replace("'", "''") + "'").collect(Collectors.joining(",")) + ")";
    }
}
