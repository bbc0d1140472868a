package weaver.monitor.rule.update;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.client.config.RequestConfig;
import org.springframework.jdbc.core.JdbcTemplate;

import sun.tools.attach.HotSpotVirtualMachine;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.function.TraverseService;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.FileUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * Scheduled job that makes sure the runtime jar is loaded into every E10_MICRO server except
 * weaver-im. Class initialisation starts a background thread that every two seconds copies the
 * staged jar into each local server's weaverAgent folder. It then creates the appagent table and
 * seeds its row, ignoring any errors. Each `process` pass asks every server's status URL whether
 * the agent is present, but only when this monitor is the master for that server's machine. When
 * the reply says it is not present, the pass attaches to the server's pid through AgentLoader.
 */
public class ApmAgent extends CronScheduledExecutableTemplate {
    private static final String ECOLOGY_ROOT_DIR = (String) MonitorConfig.getProperty("ecologyRootDirectory");
    private final static Logger logger = Logger.getLogger(ApmAgent.class);
    /**
     * Fetched once, when the class is initialised, and used by the static block below.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    //jar包名称
    private static final String jarName = "weaver-emonitor-runtime.jar";
    private static final String STATUS_URL = "/remote/emonitor/apmagent";

    /**
     * Connect, pool-lease and socket timeouts are each 10,000 ms, so one slow server blocks its
     * probe for at most about ten seconds per phase.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(10000).setConnectionRequestTimeout(10000).setSocketTimeout(10000).build();
    //初始化
    static {

        // The loop never exits, so the copy check reruns every two seconds for the life of the
        // process and picks up a newer staged jar.
        ExecutorFactory.getSingleThreadExecutor("initApm").execute(() -> {
            while (true) {
                try {
                    Thread.sleep(2000);
                    // The copy runs only once the local server list is non-null and non-empty.
                    if (ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos() != null && ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos().size() > 0) {
                        initApm();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });

        //创建表
        try {
            // If creation fails, for example because the table is already there, the error is
            // swallowed so class initialisation still completes.
            String sql = "CREATE TABLE appagent( " +
                    "ID INT PRIMARY KEY, " +
                    "agentName VARCHAR(255), " +
                    "status int " +
                    ")";
            jdbcTemplate.execute(sql);
        } catch (Exception e) {
        }
        try {
            // The fixed ID 2 is a primary key, so a repeated insert fails and the swallowed error
            // leaves any existing row unchanged.
            String insert = "insert into appagent(ID,agentName,status) values (2,'apmAgent',1)";
            jdbcTemplate.execute(insert);
        } catch (Exception e) {
        }
    }

    //初始化
    public static void initApm() {
        //查询本机所有的E10服务器
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
        // Keeps only servers of type E10_MICRO and drops the one named weaver-im; the same filter
        // is used in `process`.
        serverInfos.removeIf(serverInfo1 -> !"E10_MICRO".equals(serverInfo1.getServertype())||serverInfo1.getServerName().equals("weaver-im"));
        //jar包复制的异步线程
        Executor executor = ExecutorFactory.getFixedThreadPool("initApm-pool", 3);
        for (ServerInfo serverInfo : serverInfos) {
            File weaverAgentTargetDir = new File(serverInfo.getServerDir(), "weaverAgent");
            // Skipped servers get no copy task, since a weaverAgent folder cannot be made under a
            // missing server directory.
            if(new File(serverInfo.getServerDir()).exists() == false){
                logger.error("服务:{},服务路径不存在！",serverInfo);
                continue;
            }
            //jar包拷贝到具体应用目录
            executor.execute(() -> AgentLoader.copy(weaverAgentTargetDir, RuntimeUtil.getMonitorPath()));


        }
    }


    @Override
    public void process() {
        try {
            //判断是否http方式检测
            if(SystemSetting.getRealProperty("agent.apm.http.close","0").equals("1")){
                logger.info("agent.apm.http.close已关闭");
                return;
            }
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            serverInfos.removeIf(serverInfo -> !"E10_MICRO".equals(serverInfo.getServertype())||serverInfo.getServerName().equals("weaver-im"));
            // The lambda below runs once for each filtered server.
            new TraverseService().traverseAsynSyncEnd("ApmAgent", 10, 10, serverInfos, item -> {

                ServerInfo serverInfo = (ServerInfo) item;
                File weaverAgentTargetDir = new File(serverInfo.getServerDir(), "weaverAgent");
                Integer jvmPid = serverInfo.getPid();
                // Servers on machines where this monitor is not the master are left to that
                // machine's own handling.
                if(MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())==false){
                    return;
                }

                try {
                    //先发送http请求，判断是否已经注入该jar
                    String resp;
                    // The probe URL is the server's URL followed by /remote/emonitor/apmagent.
                    resp = AppHttpClient.getInstance().httpGet(serverInfo.getServerUrl()+ STATUS_URL, Const.UTF8_CHARSET, REQUEST_CONFIG);
                    JSONObject jsonObject = JSON.parseObject(resp);
                    //code=200且data=0时，主动注入agent
                    if ((Integer)jsonObject.get("code") == 200 && (Integer)jsonObject.get("data") == 0) {
                        AgentLoader.attach(jvmPid, weaverAgentTargetDir);
                    }
                }catch (Throwable e){
                    // Every failure, including attach and load errors, is logged with its cause.
                    logger.error("apm注入检查失败:{}", serverInfo.getIpPortServerName() + "," + e);
                    e.printStackTrace();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the runtime jar into a JVM of this machine: the monitor for the servers on its machine,
     * the robot (AttachApmAgentHandler) for those on its own. Its class loads without ApmAgent's, so
     * using it starts neither ApmAgent's table nor its polling.
     */
    public static class AgentLoader {

        /**
         * Copies the jar staged in copyFile of the home into the server's weaverAgent folder.
         */
        public static void copy(File weaverAgentTargetDir, String home) {
            // `mkdir` creates one level only; `initApm` has already checked that the server
            // directory exists.
            if (!weaverAgentTargetDir.exists()) {
                weaverAgentTargetDir.mkdir();
            }
            File agentFile = new File(weaverAgentTargetDir, jarName);
            File newAgentFile = new File(home + File.separator + "copyFile", jarName);
            // Copies when the target is missing or the staged jar is newer. Example: a target last
            // modified at time 100 and a staged jar at time 200 gives a copy, while equal times do
            // not.
            if (!agentFile.exists() || (newAgentFile.exists() && newAgentFile.lastModified() > agentFile.lastModified())) {
                try {
                    FileUtils.copy(newAgentFile, agentFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Attaches to the JVM of that pid and loads the jar of the server's weaverAgent folder.
         */
        public static void attach(Integer jvmPid, File weaverAgentTargetDir) throws Exception {
            String params = null;
            String dockerEnv = SystemSetting.getProperty("dockerEnv");
            // Only a dockerEnv setting of exactly "1" adds the option string "appLogPath="
            // followed by the appLogPath setting.
            if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
                params = "appLogPath=" + SystemSetting.getProperty("appLogPath");
            }
            HotSpotVirtualMachine jvm = null;
            // The attach API takes the pid as its decimal text.
            jvm = (HotSpotVirtualMachine) VirtualMachine.attach(jvmPid + "");
            try {
                // Without options the one-argument load is used, so the agent receives no option
                // string.
                if (params == null) {
                    jvm.loadAgent(new File(weaverAgentTargetDir, jarName).getAbsolutePath());
                } else {
                    jvm.loadAgent(new File(weaverAgentTargetDir, jarName).getAbsolutePath(), params);
                }
            } finally {
                // Detaching after the load, even a failed one, releases the attach connection.
                jvm.detach();
            }
        }
    }
}
