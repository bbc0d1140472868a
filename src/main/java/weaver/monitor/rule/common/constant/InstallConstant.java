package weaver.monitor.rule.common.constant;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.entity.ServerRelation;

/**
 * Folders of the installation on the monitor's machine.
 */
public class InstallConstant {

    /**
     * The installation package: &lt;home&gt;/package/.
     */
    public static final String PACKAGE_PATH = RuntimeUtil.getMonitorPath() + File.separator + "package" + File.separator;

    /**
     * The service folders that the service images are built from, one folder per service name.
     */
    public static final String DOCKER_ECOLOGY = PACKAGE_PATH + "docker" + File.separator + "ecology";

    /**
     * The Nacos config files of each installation task.
     */
    public static final String NACOS_FILE_PATH = PACKAGE_PATH + "nacos" + File.separator;

    /**
     * The module and Chinese name of the servers the monitor knows by name.
     */
    public static final Map<String, ServerRelation> SERVER_MAP = new HashMap<>();

    static {
        SERVER_MAP.put("nacos", new ServerRelation("nacos", "注册配置中心"));
        SERVER_MAP.put("rabbitmq", new ServerRelation("rabbitmq", "消息队列"));
        SERVER_MAP.put("elasticsearch", new ServerRelation("elasticsearch", "搜索引擎"));
        SERVER_MAP.put("kibana", new ServerRelation("kibana", "日志查看"));
        SERVER_MAP.put("e10-front", new ServerRelation("e10-front", "前端"));
        SERVER_MAP.put("weaver-gateway", new ServerRelation("weaver-gateway", "网关"));
        SERVER_MAP.put("weaver-open-gateway", new ServerRelation("weaver-open-gateway", "开放网关"));
        SERVER_MAP.put("weaver-im", new ServerRelation("weaver-im", "即时通讯"));
        SERVER_MAP.put("weaver-im-leveldb", new ServerRelation("weaver-im-leveldb", "即时通讯存储"));
    }

    /**
     * The installation's settings file, as InstallConfigConstant's.
     */
    public static final String INSTALL_CONFIG_PATH = InstallConfigConstant.INSTALL_CONFIG_PATH;

    /**
     * The name of the Tomcat package folder.
     */
    public static final String TOMCAT = "tomcat";

    /**
     * The tools the services are installed with.
     */
    public static final String ECOLOGY_TOOLS = PACKAGE_PATH + "ecology_tools";

    /**
     * The tools of the domestic platform, with a separator at the end.
     */
    public static final String XC_TOOLS_XC = PACKAGE_PATH + "xc_tools" + File.separator;

    public static final String E10MONITOR_JAR = ECOLOGY_TOOLS + File.separator + "e10monitor.jar";

    public static final String SERVER_JAR = ECOLOGY_TOOLS + File.separator + "server.jar";

    public static final String BES_WEBSOCKET = ECOLOGY_TOOLS + File.separator + "bes-websocket.jar";

    public static final String infor_WEBSOCKET = ECOLOGY_TOOLS + File.separator + "infor-websocket.jar";

    /**
     * The packages handed over for a migration.
     */
    public static final String TRANSFER_DIR = PACKAGE_PATH + "transfer";
}
