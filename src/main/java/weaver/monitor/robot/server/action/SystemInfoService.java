package weaver.monitor.robot.server.action;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.sun.management.OperatingSystemMXBean;

import weaver.monitor.robot.server.entity.SystemInfo;

/**
 * Reads this machine's system information.
 */
public class SystemInfoService {
    private static final Logger logger = LogManager.getLogger(SystemInfoService.class);

    private static final Path PROC_STAT = Paths.get("/proc/stat");

    public SystemInfoService() {
    }

    /**
     * Host, OS, CPU count, total memory and swap (bytes) and boot time (epoch seconds); a value
     * that cannot be read is null.
     */
    public SystemInfo getSystemInfo() {
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        SystemInfo info = new SystemInfo();
        info.setHostName(hostName());
        info.setOsName(System.getProperty("os.name"));
        info.setOsVersion(System.getProperty("os.version"));
        info.setOsArch(System.getProperty("os.arch"));
        info.setCpuCount(Runtime.getRuntime().availableProcessors());
        info.setMemTotal(os.getTotalMemorySize());
        info.setSwapTotal(os.getTotalSwapSpaceSize());
        info.setBootTime(bootTime());
        return info;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("read host name failed", e);
            return null;
        }
    }

    /**
     * The value of the "btime" line of /proc/stat, or null when there is none.
     */
    private static Long bootTime() {
        if (!Files.exists(PROC_STAT)) {
            return null;
        }
        try (Stream<String> lines = Files.lines(PROC_STAT, StandardCharsets.US_ASCII)) {
            return lines.filter(line -> line.startsWith("btime "))
                    .map(line -> Long.valueOf(line.substring("btime ".length()).trim()))
                    .findFirst()
                    .orElse(null);
        } catch (IOException | RuntimeException e) {
            logger.error("read boot time failed", e);
            return null;
        }
    }
}
