package weaver.monitor.rule.common.cluster;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.util.LogUtil;

public class CreateServerService {

    /**
     * When (millis) servers were last created on a machine, by the machine's ip.
     */
    public static Map<String, Long> createServerMark = new ConcurrentHashMap<>();

    /**
     * Runs a shell command on the machine with that ip, which must be this one: success tells
     * whether it ended well, result is what it printed.
     */
    public Map<String, Object> remoteExeShell(String ip, String command, String logName) throws IOException, InterruptedException {
        thisMachine(ip);
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        int exit = process.waitFor();
        LogUtil.writeLog(logName, ip, command + " (" + exit + "): " + output);
        Map<String, Object> result = new HashMap<>();
        result.put("success", exit == 0);
        result.put("result", output);
        return result;
    }

    /**
     * Copies a file on the machine with that ip, which must be this one, as the copy arguments
     * say: "src=&lt;file&gt; dest=&lt;file&gt; owner=&lt;user&gt; group=&lt;group&gt; mode=&lt;octal&gt;". On this
     * machine the login user and the folders add nothing to them.
     */
    public void remoteTransFile(String ip, String user, String srcDir, String param, String destDir) throws IOException {
        thisMachine(ip);
        Map<String, String> args = new HashMap<>();
        for (String arg : param.trim().split("\\s+")) {
            String[] parts = arg.split("=", 2);
            args.put(parts[0], parts[1]);
        }
        Path dest = Paths.get(args.get("dest"));
        Files.createDirectories(dest.toAbsolutePath().getParent());
        Files.copy(Paths.get(args.get("src")), dest, StandardCopyOption.REPLACE_EXISTING);
        UserPrincipalLookupService users = FileSystems.getDefault().getUserPrincipalLookupService();
        Files.setOwner(dest, users.lookupPrincipalByName(args.get("owner")));
        Files.getFileAttributeView(dest, PosixFileAttributeView.class).setGroup(users.lookupPrincipalByGroupName(args.get("group")));
        Files.setPosixFilePermissions(dest, permissions(Integer.parseInt(args.get("mode"), 8)));
    }

    private static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> permissions = new HashSet<>();
        PosixFilePermission[] all = PosixFilePermission.values();
        for (int i = 0; i < all.length; i++) {
            if ((mode & (1 << (all.length - 1 - i))) != 0) {
                permissions.add(all[i]);
            }
        }
        return permissions;
    }

    private static void thisMachine(String ip) {
        if (!MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            throw new IllegalStateException(ip + " is not this machine: the monitor has no shell there");
        }
    }
}
