package weaver.monitor.rule.common.cluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.NettyStatusEnum;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.request.BatchAgentDTO;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.util.SpringContextUtil;

/**
 * The robots registered with the monitor (table monitoragent: machine, ip, HTTP port, folder).
 */
public class MonitorAgentService {

    public static final String ROBOT_MAIN = "weaver.monitor.robot.RobotMain";

    /**
     * The file in a robot's folder that a robot started by the monitor prints to.
     */
    public static final String ROBOT_OUT = "robot.out";

    private static final Logger logger = Logger.getLogger(MonitorAgentService.class);

    /**
     * A page of the robots, by ip (all of them when ip is null), each with the state of its
     * packet link.
     */
    public PageInfo<MonitorInfo> getPageMSForNewContainerDeploy(String ip, int pageNum, int pageSize) {
        List<Object> args = new ArrayList<>();
        String sql = "select machine_id, ip, monitor_dir from monitoragent";
        if (ip != null) {
            sql += " where ip = ?";
            args.add(ip);
        }
        args.add(pageSize);
        args.add((pageNum - 1) * pageSize);
        List<MonitorInfo> robots = SpringContextUtil.getBean(JdbcTemplate.class)
                .query(sql + " order by ip limit ? offset ?", new BeanPropertyRowMapper<>(MonitorInfo.class), args.toArray());
        robots.forEach(robot -> robot.setMonitorStatus(checkWebsocket(robot)));
        return new PageInfo<>(robots);
    }

    /**
     * The state of the robot's packet link now: NORML while it is up, LOST otherwise.
     */
    public Integer checkWebsocket(MonitorInfo monitorInfo) {
        return MonitorAgentManager.getInstance().getClientIdByMachineId(monitorInfo.getMachineId()) != null
                ? NettyStatusEnum.NORML.getType() : NettyStatusEnum.LOST.getType();
    }

    /**
     * The registration of the robot on that ip (keys machine_id, ip, port, monitor_dir).
     */
    public Map<String, Object> getAgentDataByIp(String ip) {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForMap("select * from monitoragent where ip = ?", ip);
    }

    /**
     * Starts each robot of the request again: its start command runs in the folder it registered,
     * printing to robot.out there. Only a robot on this machine can be started so.
     */
    public void batchReStartAgent(BatchAgentReq req) throws IOException {
        for (BatchAgentDTO robot : req.getServer()) {
            if (!MachineInfoManager.getInstance().isMasterMonitor_ByIp(robot.getIp())) {
                throw new IllegalStateException("the robot on " + robot.getIp() + " is not on this machine: the monitor can't start it");
            }
            File dir = new File((String) getAgentDataByIp(robot.getIp()).get("monitor_dir"));
            Process process = new ProcessBuilder(robotStartCommand()).directory(dir).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, ROBOT_OUT))).start();
            logger.info("robot on {} started in {} as process {}", robot.getIp(), dir, process.pid());
        }
    }

    /**
     * The robot's start command, with the build the monitor runs from: README's command on the
     * monitor's jar, or the robot's main on the monitor's class path when it runs from classes.
     */
    public static List<String> robotStartCommand() {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        if (classPath.length == 1 && classPath[0].endsWith(".jar")) {
            return Arrays.asList(java, "--add-exports", "jdk.attach/sun.tools.attach=ALL-UNNAMED", "-Dloader.main=" + ROBOT_MAIN,
                    "-jar", new File(classPath[0]).getAbsolutePath());
        }
        return Arrays.asList(java, "--add-exports", "jdk.attach/sun.tools.attach=ALL-UNNAMED", "-cp",
                Arrays.stream(classPath).map(entry -> new File(entry).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator)), ROBOT_MAIN);
    }

    /**
     * The monitor's own node: its folder is the monitor's home.
     */
    public MonitorInfo getMasterInfo() {
        MonitorInfo master = new MonitorInfo();
        master.setMonitorDir(RuntimeUtil.getMonitorPath());
        return master;
    }

    /**
     * The monitor's config options: its settings file as it is now.
     */
    public Properties getE10ConfigOptions(MonitorConfigOptionsDTO options) throws IOException {
        Properties settings = new Properties();
        File file = SystemSetting.getSettingsFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /**
     * The monitor's version last put in (table monitor_version_logs, type MASTER); the monitor's
     * build version when none is recorded.
     */
    public static weaver.monitor.rule.common.entity.MonitorVersionLogs getMonitorNewVersionLog() {
        List<weaver.monitor.rule.common.entity.MonitorVersionLogs> logs = SpringContextUtil.getBean(JdbcTemplate.class).query(
                "select * from monitor_version_logs where monitor_type = ? order by update_time desc limit 1",
                new BeanPropertyRowMapper<>(weaver.monitor.rule.common.entity.MonitorVersionLogs.class), "MASTER");
        if (!logs.isEmpty()) {
            return logs.get(0);
        }
        weaver.monitor.rule.common.entity.MonitorVersionLogs current = new weaver.monitor.rule.common.entity.MonitorVersionLogs();
        current.setMonitorType("MASTER");
        current.setVersion(weaver.monitor.upgrade.microup.TaskManager.toolVersion);
        return current;
    }
}
