package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class MigrationE10Service {

    /**
     * This excludes the same machine id that checkCatalinaSh treats as the machine whose files are
     * read directly.
     */
    String queryLastMachineSql = "select ip from machine_info_migration where id !='4a2d64d6-458d-4b37-98fd-045fd4ad22a5'";

    /**
     * The bean is looked up when the class is initialised, so the Spring context must be ready
     * before this class is first used.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    public boolean allinoneConfigCenterAddress(String catalinaFilePath, String url) {
        try {
            if (new File(catalinaFilePath).exists() && new File(catalinaFilePath).isFile()) {
                //找到catalina中需要进行替换的对应配置项
                String fileStr = ZookeeperService.readFileToString(catalinaFilePath);
                // The pattern is non-greedy and needs a trailing space, so it matches only up to
                // the first space after the key. A value that ends the line with no space after it
                // does not match, and the method then returns false.
                Pattern pattern = Pattern.compile("weaver.allinone.configcenter.address=.*? ");
                Matcher m = pattern.matcher(fileStr);
                // Only the first match is replaced, because the loop returns after handling it.
                while (m.find()) {
                    //原始配置项内容
                    String sourceStr = m.group();
                    if (null == sourceStr) {
                        continue;
                    }
                    //目标配置项内容
                    String targetStr = "weaver.allinone.configcenter.address=" + url + " ";
                    SystemMigrationLogger.info("替换后的configcenter也就是E10访问地址信息为:" + targetStr);
                    //通过替换方法进行内容替换,替换成功返回True
                    boolean flag = replaceFileStr(catalinaFilePath, sourceStr, targetStr);
                    //若为True，代表替换成功
                    SystemMigrationLogger.info("替换结果:" + flag);
                    return flag;
                }
            } else {
                SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系李明，陈静协助修改");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("catalinaFilePath:" + catalinaFilePath);
            SystemMigrationLogger.info("替换catalina.sh中的配置异常：" + e.toString());
            return false;
        }
        // This is reached when the file exists but no entry matched.
        return false;
    }


    /**
     * Files on the machine with the hard-coded id are read here directly. Servers on any other
     * machine are checked by the agent on that machine over HTTP.
     */
    private void checkCatalinaSh(List<String> ipList, List<ServerInfo> infoList) {
        for (ServerInfo info : infoList) {
            //非E10微服务,直接跳过 weaver-im 跳过
            if (info.getServertype().equals("E10_MICRO") && !info.getServerName().contains("weaver-im")) {
                SystemMigrationLogger.info("开始检测:" + info.getServerName() + "的中间件配置是否正常");
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    if (info.getServerName().contains("gateway")) {
                        String registerSh = info.getInstallPath() + File.separator + "regist.sh";
                        String contentStr = NacosBakProperties.readFileToString(registerSh);
                        for (String ip : ipList) {
                            if (contentStr.contains(ip)) {
                                wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() +
                                        ",regist.sh中存在源环境IP" + ip + "配置，联系李明或陈静确认是否要调整", 0);
                            }
                        }
                    } else {
                        String catalinaSh = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                        File file = new File(catalinaSh);
                        // 文件存在且是一个实体文件
                        if (file.exists() && file.isFile()) {
                            String contentStr = NacosBakProperties.readFileToString(catalinaSh);
                            for (String ip : ipList) {
                                if (contentStr.contains(ip)) {
                                    wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() + "的catalina.sh中存在源环境IP配置" + ip +
                                            "，联系李明或陈静确认是否要调整", 0);
                                }
                            }
                        }
                    }
                } else {
                    //获取该服务的服务名和服务的安装目录 PATH，交由代理节点检测
                    String serverName = info.getServerName();
                    String installPath = info.getInstallPath();
                    // The joined string starts with a comma. For example, [a, b] becomes ",a,b",
                    // and an empty list sends "".
                    String ips = "";
                    for (String ip : ipList) {
                        ips = ips + "," + ip;
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("serverName", serverName);
                    map.put("installPath", installPath);
                    map.put("ips", ips);
                    try {
                        String respon = HttpClient.doPostSecurity("checkSourceIpExistNowEnv", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
                        SystemMigrationLogger.info("代理节点" + info.getIpPortServerName() + "检测结果：" + respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        // Only status "1" forwards the agent's msg to the page. Any other response
                        // is only logged.
                        if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                            //结果有报错的
                            String msg = jsonObject.getString("msg");
                            wsUtil.sendWsMessage(msg, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("checkSourceIpExistNowEnv解析代理节点返回值异常:" + e.toString());
                    }
                }

            }
        }
    }

    /**
     * 检测nacosData配置文件中是否还有源环境的IP信息存在
     */
    private void checkNacosData(List<String> ipList, File dir) {
        // listFiles() returns null when dir is not a readable directory. The resulting exception
        // is only logged, and no file is checked.
        try {
            for (File fi : dir.listFiles()) {
                if (fi.isDirectory() && fi.getName().startsWith("nacosData")) {
                    SystemMigrationLogger.info("开始解析处理当前" + fi.getAbsolutePath() + "配置文件是否还包含历史IP");
                    File[] nacosFiles = fi.listFiles();
                    if (null != nacosFiles && nacosFiles.length > 0) {
                        for (File file : nacosFiles) {
                            Properties prop = PropUtil.getProperties(file);
                            Set<Object> keySet = prop.keySet();
                            if (null != keySet && keySet.size() > 0) {
                                for (Object key : keySet) {
                                    String value = prop.get(key).toString();
                                    for (String ip : ipList) {
                                        // Values containing "jdbc" are skipped even when they hold
                                        // a source ip.
                                        if (value.contains(ip) && !value.contains("jdbc")) {
                                            wsUtil.sendWsMessage("配置文件" + file.getAbsolutePath() + "//中存在源环境的IP：" + ip + "//对应key为：" + key + "请联系李明或陈静确认修复", 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测nacosData配置文件中是否存在源环境IP信息失败:" + e.toString());
        }
    }


    /**
     * Appends to the caller's list. Null or empty ips are dropped, and duplicate ips are kept.
     */
    private void getSourceMachineIp(List<String> ipList) {
        List<Map<String, Object>> list = jdbcTemplate.queryForList(queryLastMachineSql);
        if (null != list && list.size() > 0) {
            for (Map<String, Object> map : list) {
                Object ipValue = map.get("ip");
                String ip = null == ipValue ? null : ipValue.toString();
                if (null != ip && ip.length() > 0) {
                    ipList.add(ip);
                }
            }
        }
    }


    private MigrationWsUtil wsUtil = null;


    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();


    private void showMsg(String msg) {
        showMsg(msg, 0);
    }

    private void showMsg(String msg, Integer type) {
        // Without a websocket, the message is neither logged nor written to the log file.
        if (wsUtil != null) {
            SystemMigrationLogger.info(msg);
            wsUtil.sendWsMessage(msg, 0);
            LogUtil.writeLog("xcMigation", "", msg);
        }
    }

    /**
     * 录入该环境部署的项目信息
     */
    public boolean insertServerMachine() {
        // Reads the shared static list in MigrationService. The method returns true whether or not
        // anything was saved.
        if (null != MigrationService.distributeEntities && MigrationService.distributeEntities.size() > 0) {
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                ServerMachine serverMachine = new ServerMachine();
                // The id is a random UUID with the dashes removed, which leaves 32 hex characters.
                serverMachine.setId(UUID.randomUUID().toString().replaceAll("-", ""));
                serverMachine.setTaskId(entity.getTaskId());
                serverMachine.setServerType("E10_MICRO");
                serverMachine.setServerName(entity.getServerName());//该环境部署的服务在当前环境实际运行的服务名
                serverMachine.setMachineId(entity.getMachineId());//当前部署的机器信息
                // Only weaver-im is saved with its last port and last install path. Every other
                // service uses its current values.
                if (entity.getServerName().equals("weaver-im")) {
                    serverMachine.setServerPort(entity.getLastPort());
                    serverMachine.setInstallPath(entity.getLastInstallPath());
                    SystemMigrationLogger.info("weaver-im:installPath:" + entity.getLastInstallPath());
                } else {
                    serverMachine.setServerPort(entity.getPort());
                    serverMachine.setInstallPath(entity.getInstallPath());
                }

                //这里需要根据serverName查找对应productName,通过 MicroServerManager 获取 关联关系

                String productName = MicroServerManager.getInstance().getProductByServerName(entity.getServerName());
                SystemMigrationLogger.info("根据serverName:" + entity.getServerName() + "//找对应的productName:" + productName);
                serverMachine.setProductName(productName);
                MicroServerManager.getInstance().saveServerAndMachine(serverMachine);
            }
        }
        return true;

    }

    public boolean checkResult(String str) {
        Boolean status = false;
        try {
            // A missing status, unparsable text or null input all end as false.
            status = JSON.parseObject(str).getBoolean("status");
        } catch (Exception e) {
            LogUtil.writeLog("transfer", "", XcUtils.getExceptionString(e));
        }
        return Boolean.TRUE.equals(status);
    }

    /**
     * 准备程序包
     */
    public synchronized boolean prepareInstallPacket() {
        // The lock is this instance's monitor, so only calls through the same service object are
        // serialised.
        return MiddlewareContext.prepareInstallPacket();
    }
}
