package weaver.monitor.robot.server.action;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson.JSONObject;
import com.sun.management.OperatingSystemMXBean;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;

/**
 * Collects CPU, memory and load samples of this machine and sends them to the monitor.
 */
public class ActionServer {
    private static final Logger logger = LogManager.getLogger(ActionServer.class);

    private static final ActionServer INSTANCE = new ActionServer();

    private static final String MODULE = "server";

    private static final Path PROC_LOADAVG = Paths.get("/proc/loadavg");

    private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private ActionServer() {
    }

    public static ActionServer getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the CPU usage (percent) and the command of the process with the most CPU time.
     */
    public void setCpu() {
        try {
            double load = os.getCpuLoad();
            if (load < 0) {
                logger.debug("cpu load not available");
                return;
            }
            JSONObject data = new JSONObject();
            data.put("time", nowSeconds());
            data.put("cpuUsage", (float) (load * 100));
            data.put("maxUseName", maxCpuProcessName());
            SendMsgProcessor.getInstance().sendDataToServer(MODULE, "CpuPacketHandler", data);
        } catch (Exception e) {
            logger.error("send cpu usage failed", e);
        }
    }

    /**
     * Sends the memory and swap usage (percent).
     */
    public void setMem() {
        try {
            JSONObject data = new JSONObject();
            data.put("time", nowSeconds());
            data.put("memUsage", usage(os.getTotalMemorySize(), os.getFreeMemorySize()));
            data.put("swapUsage", usage(os.getTotalSwapSpaceSize(), os.getFreeSwapSpaceSize()));
            SendMsgProcessor.getInstance().sendDataToServer(MODULE, "MemPacketHandler", data);
        } catch (Exception e) {
            logger.error("send memory usage failed", e);
        }
    }

    /**
     * Sends the fields of /proc/loadavg, e.g. "0.00 0.01 0.05 1/123 4567".
     */
    public void setLoadAvg() {
        try {
            if (!Files.exists(PROC_LOADAVG)) {
                return;
            }
            String line = Files.readAllLines(PROC_LOADAVG, StandardCharsets.US_ASCII).get(0).trim();
            String[] fields = line.split("\\s+");
            String[] tasks = fields[3].split("/");
            JSONObject data = new JSONObject();
            data.put("currentTime", nowSeconds());
            data.put("loadAvg1", Float.parseFloat(fields[0]));
            data.put("loadAvg5", Float.parseFloat(fields[1]));
            data.put("loadAvg15", Float.parseFloat(fields[2]));
            data.put("active", Integer.parseInt(tasks[0]));
            data.put("total", Integer.parseInt(tasks[1]));
            data.put("lastPid", Integer.parseInt(fields[4]));
            SendMsgProcessor.getInstance().sendDataToServer(MODULE, "LoadavgPacketHandler", data);
        } catch (Exception e) {
            logger.error("send load average failed", e);
        }
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * (total - free) / total in percent, 0 when total is 0.
     */
    private static float usage(long total, long free) {
        if (total <= 0) {
            return 0f;
        }
        return (float) ((total - free) * 100.0 / total);
    }

    /**
     * Command name (last path element) of the visible live process with the largest total CPU
     * time, or "" when none is known.
     */
    private static String maxCpuProcessName() {
        Optional<ProcessHandle.Info> max = ProcessHandle.allProcesses()
                .filter(ProcessHandle::isAlive)
                .map(ProcessHandle::info)
                .filter(info -> info.totalCpuDuration().isPresent() && info.command().isPresent())
                .max(Comparator.comparing(info -> info.totalCpuDuration().orElse(Duration.ZERO)));
        if (!max.isPresent()) {
            return "";
        }
        String command = max.get().command().get();
        return command.substring(command.lastIndexOf(File.separatorChar) + 1);
    }
}
