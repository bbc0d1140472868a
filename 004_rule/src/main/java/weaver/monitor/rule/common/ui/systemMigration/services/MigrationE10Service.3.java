package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.json.JSONUtil;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.services.ConfigManageService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.pojo.MigrationInfo;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.rule.common.util.TransferUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.FileUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Moves the planned microservices onto their target machines. It repackages each app locally,
 * ships the packages, and runs one remote install per IP. It then patches ports, memory and
 * version files, and queues server_machine updates. weaver-im and weaver-im-leveldb are handled
 * last, on their own.
 */
public class MigrationE10Service {

    private MigrationWsUtil wsUtil = null;

    /**
     * Resolved once from the Spring context when the class loads, and shared by every instance.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * This set is static and shared across instances. It collects UPDATE statements during a run,
     * so identical statements collapse into one. An early return from the method leaves the set as
     * it is, and the next run that reaches the execution step runs those statements too.
     */
    public static Set<String> updateE10ServerMachineSet = new HashSet<>();

    //开始安装 micro
    public boolean migrationE10ServerXc(String taskId) {
        // The checks run in order: task id, persisted uuid, then robot connectivity. Any check
        // that fails returns false before any file is touched.
        if (StringUtils.isEmpty(taskId)) {
            showMsg("已有迁移任务,请等待上次迁移完成", 1);
            return false;
        }
        // This uuid names the per-migration subdirectory of MIGRATION_DIR. It is also passed to
        // plan saving and to the build restore.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        if (StringUtils.isEmpty(migration_uuid)) {
            showMsg("未读取到持久化的migration_uuid值,暂停迁移微服务", 1);
            return false;
        }
        if (!EnvCheck.checkRobotStatus()) {
            wsUtil.sendWsMessage("迁移检查代理节点联通性不通过,暂停迁移微服务", 1);
            SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
            return false;
        }
        try {
            // For the "tomcat" target the prepared packet is skipped, because the Tomcat bundle is
            // sent later from ECOLOGY_TOOLS.
            if (!StringUtils.equals(PlatformConfigHelper.migrationTarget, "tomcat")) prepareInstallPacket();
            ArrayList<MigrationInfo> migrationInfos = new ArrayList<>();
            List<MigrationDistributeEntity> distributeEntities = MigrationService.distributeEntities;
            LogUtil.writeLog("xcMigation", "", "缓存中的安装计划" + (MigrationService.distributeEntities == null ? "null" : JSONUtil.toJsonPrettyStr(distributeEntities)));
            // The cached plan above is only logged. This freshly built plan is the one used from
            // here on.
            distributeEntities = getInstallPlan(taskId, migration_uuid);
            LogUtil.writeLog("xcMigation", "", "计划安装任务");
            //保存安装计划
            String msg = JSONUtil.toJsonPrettyStr(distributeEntities);
            LogUtil.writeLog("xcMigation", "", msg);
            saveInstallPlan(msg,migration_uuid);
            Map<String, List<MigrationDistributeEntity>> installPlan = distributeEntities.stream().collect(Collectors.groupingBy(d -> d.getIp()));
            //准备安装包
            ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
            // Keyed by package name, and the first entry wins on duplicates. Lookups use the last
            // segment of lastInstallPath, so that segment must equal a TransferInfo name.
            Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));
            LogUtil.writeLog("xcMigation", "", "transferInfoMap   " + JSONUtil.toJsonPrettyStr(transferInfoMap));
            //处理通信软件
            List<MigrationDistributeEntity> imInstallPlan = distributeEntities.stream().filter(e -> "weaver-im".equals(e.getServerName())).collect(Collectors.toList());
            List<MigrationDistributeEntity> imLeveldbInstallPlan = distributeEntities.stream().filter(e -> "weaver-im-leveldb".equals(e.getServerName())).collect(Collectors.toList());
            //先处理各台安装微服务
            for (Map.Entry<String, List<MigrationDistributeEntity>> entry : installPlan.entrySet()) {
                String ip = entry.getKey();
                List<MigrationDistributeEntity> installList = entry.getValue();
                showMsg(String.format("开始准备[%s]安装包%s", ip, installList.stream().map(i -> i.getServerName()).collect(Collectors.toList())));
                //遍历微服务安装包
                for (MigrationDistributeEntity migrationDistributeEntity : installList) {
                    String lastInstallPath = migrationDistributeEntity.getLastInstallPath();
                    String installPath = migrationDistributeEntity.getInstallPath();
                    String xmx = migrationDistributeEntity.getLastXmx();
                    String port = migrationDistributeEntity.getPort();
                    String serverName = migrationDistributeEntity.getServerName();
                    String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                    TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                    LogUtil.writeLog("xcMigation", "", serverFileName + "   transferInfo   " + (transferInfo == null));
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                    String warName = transferInfo.getName();
                    //加工安装包 在安装包所在目录下处理
                    String xxx_transferPath = Paths.get(serverPathInEmonitor).getParent().toString();
                    String warPath = "";
                    String versionPath = "";
                    String appFileName = "";
                    //处理网关服
                    if (serverName.matches("weaver-gateway|weaver-open-gateway")) {
                        appFileName = warName + ".jar";
                        List<String> prepare = Arrays.asList(
                                "cd " + xxx_transferPath + ";unzip -o " + appFileName + ".zip -d app;",
                                "cd " + xxx_transferPath + "/app" + ";" + "zip -r version.zip " + TransferUtils.warDirs.replace("webapps", "")
                        );
                        // These commands run locally in order, and their results are not checked.
                        for (String cmd : prepare) {
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                        warPath = xxx_transferPath + "/app/" + appFileName;
                        versionPath = xxx_transferPath + "/app" + "/version.zip";
                    } else if ("weaver-im".equals(serverName)) {
                        showMsg("weaver-im跳过，单独处理");
                        continue;
                    } else if ("weaver-im-leveldb".equals(serverName)) {
                        showMsg("weaver-im-leveldb跳过，单独处理");
                        continue;
                    } else {
                        // Other services unzip webapps.zip into app, zip the version files, and
                        // zip ROOT's contents into "<warName>.war". Both archives are then moved
                        // up and app is deleted, so warPath and versionPath point into the
                        // transfer directory. "y|" answers mv's overwrite prompt.
                        appFileName = warName + ".war";
                        List<String> prepare = Arrays.asList(
                                "cd " + xxx_transferPath + ";unzip -o " + "webapps.zip -d app;",
                                "cd " + xxx_transferPath + "/app" + ";" + "zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                                "cd " + xxx_transferPath + "/app/webapps/ROOT" + ";" + "zip -r " + appFileName + " *;",
                                "y|mv " + xxx_transferPath + "/app/version.zip" + " " + xxx_transferPath,
                                "y|mv " + xxx_transferPath + "/app/webapps/ROOT/" + appFileName + " " + xxx_transferPath,
                                "rm -rf " + xxx_transferPath + "/app");
                        for (String cmd : prepare) {
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                        warPath = xxx_transferPath + "/" + appFileName;
                        versionPath = xxx_transferPath + "/version.zip";
                    }
                    //收集中间件迁移相关参数
                    MigrationInfo migrationInfo = MigrationInfo.builder().ip(ip).machineId("").warName(warName)
                            .serverName(serverName).installPath(installPath).versionPath(versionPath)
                            .port(Integer.valueOf(port)).xmx(StringUtils.isEmpty(xmx) ? 2048l : Long.valueOf(xmx))
                            .build();
                    migrationInfos.add(migrationInfo);
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
                    //组装部署路径
                    String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
                    //同步发送安装包
                    XcShellUtils.sendFileRemoteWithResult(ip, warPath, doInstallPath);
                    // The remote existence check is only reported and does not stop the loop.
                    showMsg(String.format("发送应用包%s到%s结果%s", serverName, ip, XcShellUtils.isRemoteFileExist(ip, doInstallPath + "/" + appFileName)));
                }
            }
            //处理micro安装 按ip分组
            Map<String, List<MigrationInfo>> migrationInfolistMap = migrationInfos.stream().collect(Collectors.groupingBy(MigrationInfo::getIp));
            for (Map.Entry<String, List<MigrationInfo>> entry : migrationInfolistMap.entrySet()) {
                String ip = entry.getKey();
                //处理micro服务对应端口
                Optional<MigrationInfo> weaverOpenGateway = migrationInfos.stream().filter(m -> StringUtils.equals(m.getServerName(), "weaver-open-gateway") && StringUtils.equals(m.getIp(), ip)).findFirst();
                Optional<MigrationInfo> weaverGateway = migrationInfos.stream().filter(m -> StringUtils.equals(m.getServerName(), "weaver-gateway") && StringUtils.equals(m.getIp(), ip)).findFirst();
                //没有网关时端口取1
                Integer openGatewayPort = weaverOpenGateway.isPresent() ? weaverOpenGateway.get().getPort() : 1;
                Integer gatewayPort = weaverGateway.isPresent() ? weaverGateway.get().getPort() : 1;
                List<MigrationInfo> value = entry.getValue();
                //仅获取的安装微服务部署path 考虑到多应用部署在一个目录下 所以只取单个IP第一个部署路径
                String installPath = value.get(0).getInstallPath();
                //处理每台服务器的路径 需根据服务器上的路径与写入数据库的区别
                String openContainerInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "openContainerInstall");
                // Only the value "0" appends the index-0 server name, and only when the path does
                // not already contain it. Any other or missing value keeps the path.
                if (StringUtils.equals(openContainerInstall, "0")) {
                    installPath = (installPath.contains(ServerNameUtil.getServerNameByIndex(0)) ? installPath : XcUtils.beautyPath(installPath + "/" + ServerNameUtil.getServerNameByIndex(0)));
                }
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
                String machineId = machineInfo.getId();
                String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
                //获取micro的部署环境deploy
                String deploy = getDeploy();
                showMsg("部署环境模式:" + deploy);
                //上传安装包
                boolean migTomcat = StringUtils.equals("tomcat", PlatformConfigHelper.migrationTarget);
                if (migTomcat) {
                    // Uses the first matching entry in listFiles order, which is unspecified when
                    // more than one file matches.
                    File file = new File(InstallConstant.ECOLOGY_TOOLS).listFiles(f -> f.getName().contains("apache-tomcat"))[0];
                    if (file == null) {
                        showMsg("未找到apache-tomcat安装包");
                        return false;
                    }
                    XcShellUtils.sendFileRemote(ip, file.getAbsolutePath(), doInstallPath);
                    //上传完成后解压
                    String script = "cd " + doInstallPath + ";" + "unzip -o -j  " + file.getName();
                    XcShellUtils.doLinuxShellRemote2(ip, script);
                    //arm机器另发7zzs
                    if (MiddlewareContext.isArm(ip)) {
                        XcShellUtils.sendFileRemote(ip, InstallConstant.XC_TOOLS_XC + "7zzs/arm/7zzs", doInstallPath);
                        XcShellUtils.doLinuxShellRemote(ip, "chmod +x " + doInstallPath + "/7zzs");
                    }
                } else {
                    //上传安装包
                    for (String file : Arrays.asList(InstallConstant.E10MONITOR_JAR, InstallConstant.SERVER_JAR, InstallConstant.BES_WEBSOCKET, InstallConstant.infor_WEBSOCKET, MiddlewareContext.getMiddlewarePkgPath())) {
                        XcShellUtils.sendFileRemote(ip, file, doInstallPath);
                    }
                }
                // Gateway ports and the deploy mode are configured before the remote install runs.
                new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, installPath, String.valueOf(gatewayPort), String.valueOf(openGatewayPort), deploy, "", 1);
                showMsg(ip + " updateRegisterMode执行结果：" + updateRegisterMode(ip, doInstallPath));
                //拼接安装参数CSV
                String wars = value.stream().map(m -> m.getWarName().split("\\.")[0]).collect(Collectors.joining(","));
                showMsg("开始安装迁移后微服务");
                //执行远程安装微服务
                String script = "";
                XcShellResult result1 = null;
                if (migTomcat) {
                    script = "cd " + doInstallPath + ";" + "sh install.sh";
                    result1 = XcShellUtils.doLinuxShellRemote2(ip, script);
                } else {
                    //拼接参数-wars weaver-open-gateway,weaver-gateway
                    script = "cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail", " " + wars + "|tail");
                    result1 = XcShellUtils.doLinuxShellRemote2(ip, script);
                }
                showMsg(String.format("%s[%s]安装结果%s", ip, script, result1.toString()));
                if (migTomcat) {
                    //以成功为条件判断服务
                    if (!result1.getResult().contains("\"status\":\"true\"") || result1.getResult().contains("7zzs: cannot execute binary")) {
                        showMsg(ip+"安装失败");
                        return false;
                    }
                } else {
                    // Other targets must produce output without "Exception" that parses as a JSON
                    // object. On failure, hosts already installed stay installed and their
                    // statements stay queued.
                    try {
                        if (result1.getResult().contains("Exception")) {
                            showMsg(ip+"安装失败");
                            return false;
                        }
                        JSONUtil.parseObj(result1.getResult());
                    } catch (Exception e) {
                        //以成功为条件判断服务
                        showMsg(ip+"安装失败");
                        return false;
                    }
                }

                //执行远程替换war或ROOT包
                for (MigrationInfo migrationInfo : value) {
                    String targetIp = migrationInfo.getIp();
                    String serverName = migrationInfo.getServerName();
                    String warName = migrationInfo.getWarName();
                    String versionPath = migrationInfo.getVersionPath();
                    //替换应用包路径
                    String versionRemoteDir = "";
                    // The new deploy type puts each war directly under installPath, otherwise it
                    // goes under the domain fragment. The queued SQL below repeats this rule, so
                    // keep the two in sync.
                    if (PlatformConfigHelper.isNewDeployType()) {
                        //由于部署路径不完整改为手动拼接 先取到最后一层
                        versionRemoteDir = installPath + "/" + warName;
                    } else {
                        //由于部署路径不完整改为手动拼接 先取到最后一层
                        versionRemoteDir = installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                    }
                    // Matched against warName, not serverName. Gateways and weaver-im only get
                    // version files, and their ports and memory are left unchanged.
                    if (warName.matches("weaver-open-gateway|weaver-gateway|weaver-im")) {
                        showMsg(String.format("[ %s ][ %s ]无需修改内存端口", targetIp, warName));
                        XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                        XcShellResult unzip = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";" + "unzip -o version.zip");
                        showMsg(String.format("[ %s ][ %s ]---[版本信息 %s]", targetIp, warName, unzip.isSuccess()));
                    } else {
                        Integer port = migrationInfo.getPort();
                        Long xmx = migrationInfo.getXmx();
                        showMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", targetIp, warName, port, xmx));
                        //发送版本文件
                        XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                        if (migTomcat) {
                            //包路径+wars名称+conf+server.xml
                            String serverConfigPath = installPath + File.separator + warName + File.separator + "conf" + File.separator + "server.xml";
                            //修改端口
                            boolean updatePort = TomcatUtil.updateTomcatPort(machineId, serverConfigPath, port, warName);
                            //修改catalina.sh中的xms和xmx
                            String filePath = installPath + File.separator + warName + File.separator + "bin" + File.separator + "catalina.sh";
                            // xms and xmx are both set to the same value, e.g. 2048 becomes
                            // "2048m".
                            Map<String, Object> map = ConfigManageService.getInstance().modifyConfigByPath("xms", xmx + "m", filePath, targetIp);
                            Map<String, Object> map1 = ConfigManageService.getInstance().modifyConfigByPath("xmx", xmx + "m", filePath, targetIp);

                            XcShellResult unzip = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";" + "unzip -o version.zip");
                            showMsg(String.format("[ %s ]修改结果[内存 %s , %s]---[端口 %s , %s]---[版本信息 %s]", targetIp, filePath, JSONUtil.toJsonStr(map) + " "+JSONUtil.toJsonStr(map1), serverConfigPath, updatePort, unzip.isSuccess()));
                        } else {
                            //修改内存
                            String updateMem = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getMemUpdateSh(installPath, xmx, warName)).replace("\n", "");
                            //修改端口
                            String updatePort = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getServerUpdatePortSh(installPath, warName, port)).replace("\n", "");
                            XcShellResult unzip = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";" + "unzip -o version.zip");
                            showMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", targetIp, checkResult(updateMem), checkResult(updatePort), unzip.isSuccess()));
                        }
                    }
                    //跟新激活服务器状态
                    String update_server_machineSql = " update server_machine set status =4 ," + "install_path='" + XcUtils.beautyPath((PlatformConfigHelper.isNewDeployType() ? installPath + "/" + warName : installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName)).replace("'", "''") + "',enable=1 "
                            + "where task_Id='" + taskId.replace("'", "''") + "' and server_name='" + serverName.replace("'", "''") + "'  and machine_id='" + machineId.replace("'", "''") + "'";
                    // Queued rather than run: status 4, enable 1, and the final path. Single
                    // quotes are doubled for the SQL literals.
                    updateE10ServerMachineSet.add(update_server_machineSql);
                }
            }
            //处理weaver-im
            showMsg("开始处理weaver-im");
            for (MigrationDistributeEntity im : imInstallPlan) {
                String sourceFileName = im.getSourceFileName();
                String installPath = im.getInstallPath();
                String machineId = im.getMachineId();
                String ip = im.getIp();
                // The weaver-im package is copied into the uuid directory under sourceFileName. It
                // is then sent to the parent of installPath and unzipped there.
                String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
                String lastInstallPath = im.getLastInstallPath();
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                FileUtils.copy(new File(serverPathInEmonitor), new File(sourceFileAbsPath));
                //下发机器人节点
                handleRobotNodeWeaverImMsg(im, migration_uuid, im.getIp());
                showMsg(ip + "开始发送weaver-im");
                XcShellResult xcShellResult = XcShellUtils.sendFileRemoteWithResult(ip, sourceFileAbsPath, Paths.get(installPath).getParent().toString());
                showMsg(ip + " weaver-im发送结果:" + xcShellResult);
                xcShellResult = XcShellUtils.doLinuxShellRemote2(ip, "cd " + Paths.get(installPath).getParent().toString() + ";" + "unzip -o " + sourceFileName);
                boolean success = xcShellResult.isSuccess();
                showMsg(ip + " weaver-im解压结果:" + success);
                // chmod runs only after a successful unzip, otherwise the unzip result is what
                // gets reported.
                if (success) {
                    xcShellResult = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + "&&" + "find . -name \"*.sh\" -exec chmod +x {} \\;");
                }
                showMsg(ip + " weaver-im脚本赋权结果:" + xcShellResult);

                String update_server_machineSql = " update server_machine set status =4 ," + "install_path='" + installPath.replace("'", "''") + "',enable=1 "
                        + "where task_Id='" + taskId.replace("'", "''") + "' and server_name='weaver-im'  and machine_id='" + machineId.replace("'", "''") + "'";
                updateE10ServerMachineSet.add(update_server_machineSql);
            }
            //处理weaver-im-leveldb
            showMsg("开始处理weaver-im-leveldb");
            for (MigrationDistributeEntity imleveldb : imLeveldbInstallPlan) {
                String installPath = imleveldb.getInstallPath();
                String machineId = imleveldb.getMachineId();
                String ip = imleveldb.getIp();
                String lastInstallPath = imleveldb.getLastInstallPath();
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                // installPath must contain "weaver-im-leveldb-install" (25 characters). The path
                // is cut right after that marker and its parent is taken, e.g.
                // "/opt/a/weaver-im-leveldb-install/bin" becomes "/opt/a".
                String targetPath = Paths.get(installPath.substring(0, installPath.indexOf("weaver-im-leveldb-install") + 25)).getParent().toString();
                XcShellResult xcShellResult = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor, targetPath);
                showMsg("weaver-im-leveldb发送结果" + xcShellResult);
                xcShellResult = XcShellUtils.doLinuxShellRemote2(ip, "cd " + targetPath + ";" + "unzip -o " + Paths.get(serverPathInEmonitor).getFileName());
                showMsg("weaver-im-leveldb解压结果" + xcShellResult.isSuccess());
                String update_server_machineSql = " update server_machine set status =4 ," + "install_path='" + installPath.replace("'", "''") + "',enable=1 "
                        + "where task_Id='" + taskId.replace("'", "''") + "' and server_name='weaver-im-leveldb'  and machine_id='" + machineId.replace("'", "''") + "'";
                updateE10ServerMachineSet.add(update_server_machineSql);
            }

            // Statements run only here, after every host is done. Each runs on its own, and the
            // set is then replaced with an empty one.
            if (!CollectionUtils.isEmpty(updateE10ServerMachineSet)) {
                for (String sql : updateE10ServerMachineSet) {
                    int update = jdbcTemplate.update(sql);
                    showMsg(sql + "执行结果:" + update);

                }
                updateE10ServerMachineSet = new HashSet<String>();

            }
            //还原build
            try{
                // A failed build restore is only reported and does not fail the migration.
                handlerE10Build(migration_uuid);
            }catch (Exception e){
                showMsg("build还原失败，手动处理");
            }


            //强制同步注册中心数据
            Thread.sleep(2000);
            // After a two-second pause, every ServerInfo is pushed through the sync.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if (null != infoList && infoList.size()>0) {

                for (ServerInfo info:infoList) {
                    SyncServerIdService.syncServerInfo(info);
                }

            }
            // Message type 2 marks the end of the run.
            showMsg("迁移微服务过程结束", 2);

        } catch (Exception e) {
            // Any exception returns false. Statements already executed stay applied, and any still
            // queued remain in the set.
            e.printStackTrace();
            showMsg("迁移微服务过程抛出异常，迁移失败:" + XcUtils.getExceptionString(e), 1);
            return false;
        }
        return true;
    }



}
