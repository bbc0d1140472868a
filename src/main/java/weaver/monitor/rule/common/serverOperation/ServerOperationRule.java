package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.common.RuntimeUtil;

/**
 * Operations on the JVMs of the servers on the monitor's machine.
 */
public class ServerOperationRule {

    private static final ServerOperationRule INSTANCE = new ServerOperationRule();

    public static ServerOperationRule getInstance() {
        return INSTANCE;
    }

    /**
     * The folder of a server's thread dumps, &lt;home&gt;/jstack/&lt;dirName&gt;, made when missing.
     * Type 0 is that default folder.
     */
    public File getJstackDirInDefaultPath(int type, String dirName) {
        File dir = new File(RuntimeUtil.getMonitorPath(), "jstack" + File.separator + dirName);
        dir.mkdirs();
        return dir;
    }

    /**
     * Dumps the threads of the JVM with that pid (the JDK's jstack -l) into a new .log file of the
     * server's thread-dump folder, and answers that file.
     */
    public File generateResinJstack(Integer pid, String serverName, String serverport) throws IOException, InterruptedException {
        if (pid == null) {
            throw new IllegalStateException("no pid is known for " + serverName + ":" + serverport);
        }
        File dir = getJstackDirInDefaultPath(0, serverName + "-" + serverport);
        File file = new File(dir, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".log");
        String jstack = System.getProperty("java.home") + File.separator + "bin" + File.separator + "jstack";
        Process process = new ProcessBuilder(jstack, "-l", String.valueOf(pid)).redirectErrorStream(true).redirectOutput(file).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("jstack " + pid + ": " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return file;
    }
}
