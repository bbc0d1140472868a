package weaver.monitor.upgrade.dockerup;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import weaver.monitor.cloudupgrade.services.UpSqlRuleHandler;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.WatchFileChangeMapper;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMachineInfoManager;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.adapter.repository.impl.ScriptMatchRepositoryImpl;
import weaver.monitor.upgrade.domain.Script;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.SqlExecuteLog;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.mapper.DockerImageMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteLogMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileDetailMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpCheckServerUtil;
import weaver.monitor.util.Util;

/**
 * The steps of an upgrade after its checks, in the order of Status: the package goes to the
 * machines of the chosen services; batch after batch, its files go over the folders they upgrade
 * (the services outside containers stopped first) and its SQL into the business database (the
 * services started again after it); then the images are made and pushed. Each step is told on
 * the task's websocket. A step that fails stops the run, its message kept on the task until
 * continueExecute runs it again.
 */
public class UpDockerSteps {

    public static final Status[] STEPS = {Status.TRANSFER_PACKAGE, Status.OVERWRITE_FILE, Status.EXECUTE_SQL, Status.PRODUCT_IMAGE,
            Status.UPGRADE_SUCCESS};

    public static final String UPGRADE_PLUGIN = "e-monitor-robot-upgrade";

    private static final Pattern SQL_TARGET = Pattern.compile("(?i)\\b(?:table|into|update|from|index\\s+(?:if\\s+not\\s+exists\\s+)?[\\w$#.]+\\s+on)\\s+(?:if\\s+(?:not\\s+)?exists\\s+)?([\\w$#.]+)");

    private final UpServerInfoManager upServerInfoManager = new UpServerInfoManager();

    private final UpgradeLogger uplogger = new UpgradeLogger();

    /**
     * The services outside containers that a stop step stopped by their own scripts and that no
     * start step has started since.
     */
    private final Set<String> stopped = ConcurrentHashMap.newKeySet();

    /**
     * A folder that the package upgrades: the build folder of a service in containers, or the
     * folder of a chosen service.
     */
    private static class Target {

        UpPackageFileDetail detail;

        UpServerInfo usi;

        File folder;

        boolean container;
    }

    /**
     * Runs the steps after the task's current one (from the current one itself when again), on a
     * thread of its own.
     */
    public void start(UpTask upTask, boolean again) {
        upTask.setRunning(true);
        int first = Arrays.asList(STEPS).indexOf(upTask.getStatus()) + (again ? 0 : 1);
        new Thread(() -> {
            try {
                run(upTask, first, STEPS.length);
            } finally {
                upTask.setRunning(false);
            }
        }, "upgrade-" + upTask.getTaskId()).start();
    }

    /**
     * Runs the steps from index first up to (not with) index end; false when one failed.
     */
    public boolean run(UpTask upTask, int first, int end) {
        upTask.setFailedMessage(null);
        for (int i = first; i < end; i++) {
            String key = STEPS[i].getKey();
            TaskManager.changeStatus(upTask.getTaskId(), upTask.getStatus(), STEPS[i]);
            try {
                step(upTask, STEPS[i]);
            } catch (Exception e) {
                upTask.setFailedMessage(key + "失败：" + e.getMessage());
                uplogger.info(upTask.getFailedMessage(), true);
                upTask.webSocket.send(new WSMsgBody().change("升级进度", upTask.getFailedMessage(), key, "0", String.valueOf(i * 100 / STEPS.length)),
                        UpTask.targetPage, 20L, true);
                return false;
            }
            upTask.webSocket.send(new WSMsgBody().change("升级进度", key, key, "1", String.valueOf((i + 1) * 100 / STEPS.length)),
                    UpTask.targetPage, 20L, true);
            if (STEPS[i] == Status.EXECUTE_SQL && upTask.getCurrentBatch() < upTask.getBatches().size()) {
                upTask.setCurrentBatch(upTask.getCurrentBatch() + 1);
                i = Arrays.asList(STEPS).indexOf(Status.OVERWRITE_FILE) - 1;
            }
        }
        return true;
    }

    private void step(UpTask upTask, Status step) throws Exception {
        if (step == Status.TRANSFER_PACKAGE) {
            transferPackage(upTask);
        } else if (step == Status.OVERWRITE_FILE) {
            switchServers(upTask, false);
            overwriteFile(upTask);
        } else if (step == Status.EXECUTE_SQL) {
            executeSql(upTask);
            switchServers(upTask, true);
        } else if (step == Status.PRODUCT_IMAGE) {
            productImage(upTask);
        }
    }

    private List<Target> targets(UpTask upTask) {
        return targets(upTask, 0, upTask.getBatches().size());
    }

    /**
     * The targets of the batch that the steps upgrade now.
     */
    private List<Target> batchTargets(UpTask upTask) {
        return targets(upTask, upTask.getCurrentBatch() - 1, upTask.getCurrentBatch());
    }

    /**
     * For each service the package brings, the folder of each instance chosen in the batches from
     * index first up to (not with) index end that it upgrades, once, unless an earlier batch
     * upgrades it: the service's build folder under dockerServer when there is one, else its own
     * folder.
     */
    private List<Target> targets(UpTask upTask, int first, int end) {
        List<Target> targets = new ArrayList<>();
        Set<String> folders = new HashSet<>();
        for (UpPackageFileDetail detail : new UpPackageFileDetailMapper().getListInEm(upTask.getUpgradePackages().get(0).getPgCode())) {
            for (int b = 0; b < end; b++) {
                for (SelectServerVO vo : upTask.getBatches().get(b)) {
                    if (!vo.getServerName().equals(detail.getServerName())) {
                        continue;
                    }
                    Target target = new Target();
                    target.detail = detail;
                    target.usi = upServerInfoManager.getServerInfosByID(vo.getServerId()).get(0);
                    File build = new File(GCONSTUClient.dockerServer + UpTask.projectToFolderMap.getOrDefault(detail.getProjectname(), detail.getProjectname()));
                    target.container = build.isDirectory();
                    target.folder = target.container ? build : new File(target.usi.getServerDir());
                    if (folders.add((target.container ? "" : vo.getIp()) + target.folder) && b >= first) {
                        targets.add(target);
                    }
                }
            }
        }
        return targets;
    }

    private static boolean onAnotherMachine(Target target) {
        return !target.container && !new UpMachineInfoManager().inMasterMonitor(target.usi.getMachineInfo().getId());
    }

    /**
     * Puts the package into the upload folder of the robot of each machine, other than the
     * monitor's, whose service folder it upgrades, unless it is there already.
     */
    private void transferPackage(UpTask upTask) throws Exception {
        File pg = new File(upTask.getUpgradePackages().get(0).getDecryptPgFullPath());
        UpCheckServerUtil check = new UpCheckServerUtil();
        Set<String> ips = new HashSet<>();
        for (Target target : targets(upTask)) {
            String ip = target.usi.getMachineInfo().getIp();
            if (!onAnotherMachine(target) || !ips.add(ip)) {
                continue;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("pgFileName", pg.getName());
            if (!check.checkPgAlreadyExsit(target.usi.getServerId(), UPGRADE_PLUGIN, params)) {
                JSONObject connect = check.checkOneServerConnect(target.usi.getServerId(), UPGRADE_PLUGIN, new HashMap<>());
                if (connect.getIntValue("status") == 0) {
                    throw new Exception(connect.getString("message"));
                }
                HttpClient.postUpdateSecurity(ip, false, connect.getString("uploadDirPath"), Collections.singletonList(pg.getPath()));
                uplogger.info("补丁包已传输到" + ip, true);
            }
        }
    }

    /**
     * Stops (start false) each service outside containers that the current batch upgrades, until
     * nothing listens on its port, or starts it again, until it listens, by its own scripts
     * (ServerAction). One that a stop step stopped and that has no start script fails the start at
     * once.
     */
    private void switchServers(UpTask upTask, boolean start) throws Exception {
        for (Target target : batchTargets(upTask)) {
            Map<String, Object> params = Collections.singletonMap("id", target.usi.getServerId());
            if (target.container) {
                continue;
            } else if (start ? ServerAction.getInstance().startServer(params) : ServerAction.getInstance().stopServer(params)) {
                uplogger.info(target.usi.getMainInfoMsg() + (start ? "已启动" : "已停止"), true);
                if (start) {
                    stopped.remove(target.usi.getServerId());
                } else {
                    stopped.add(target.usi.getServerId());
                }
            } else if (start && stopped.contains(target.usi.getServerId())) {
                throw new Exception(target.usi.getMainInfoMsg() + "启动失败");
            } else if (start) {
                continue;
            }
            if (!ServerAction.getInstance().awaitListening(target.usi.getServerId(), start, start ? 300000 : 120000)) {
                throw new Exception(target.usi.getMainInfoMsg() + (start ? "启动失败" : "停止失败"));
            }
        }
    }

    /**
     * Writes the package's files over each folder of the current batch that it upgrades (on
     * another machine by its robot), after a backup in versionUpgrade/backup/&lt;taskId&gt;, and
     * adds what changed to the task's file change log. The report gets, for each server of the
     * batch that the package upgrades, the files whose changes the file monitor recorded before
     * (watch_file_change, type 0 new, 1 modified, 2 deleted).
     */
    private void overwriteFile(UpTask upTask) throws Exception {
        UpPackageFile upg = upTask.getUpgradePackages().get(0);
        File unzipped = new File(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode());
        File backup = new File(GCONSTUClient.upgradeCenterPath + "backup" + File.separator + upTask.getTaskId());
        String[][] kinds = {{"insertFileList", "新增"}, {"updateFileList", "修改"}, {"deleteFileList", "删除"}};
        List<UpPackageFileDetail> details = new UpPackageFileDetailMapper().getListInEm(upg.getPgCode());
        for (SelectServerVO vo : upTask.getBatches().get(upTask.getCurrentBatch() - 1)) {
            if (details.stream().noneMatch(detail -> vo.getServerName().equals(detail.getServerName()))) {
                continue;
            }
            JSONObject before = new JSONObject(true);
            for (int type = 0; type < kinds.length; type++) {
                before.put(kinds[type][0], new WatchFileChangeMapper().getFilePaths(vo.getServerId(), String.valueOf(type)));
            }
            if (before.values().stream().anyMatch(files -> !((List<?>) files).isEmpty())) {
                new UpgradeReportMapper().insert(upTask.getTaskId(), UpgradeReport.ReportEnum.FILE_CHANGE, vo.getServerName(), vo.getIp(),
                        upServerInfoManager.getServerInfosByID(vo.getServerId()).get(0).getServerDir(), before);
            }
        }
        StringBuilder log = new StringBuilder();
        for (Target target : batchTargets(upTask)) {
            String ip = target.usi.getMachineInfo().getIp();
            JSONObject changes;
            if (onAnotherMachine(target)) {
                Map<String, Object> params = new HashMap<>();
                params.put("pgFileName", new File(upg.getDecryptPgFullPath()).getName());
                params.put("sourceDir", upg.getRootDir() + File.separator + target.detail.getProjectname());
                params.put("targetDir", target.folder.getPath());
                params.put("taskId", upTask.getTaskId());
                params.put("delHis", target.detail.getDelHis());
                changes = JSON.parseObject(HttpClient.doPostSecurity("overwriteFiles", UPGRADE_PLUGIN, ip, params, 1800000, 10000)).getJSONObject("changes");
            } else {
                changes = UpFileUtil.overwrite(new File(unzipped, target.detail.getProjectname()), target.folder,
                        new File(backup, target.container ? target.folder.getName() : target.folder.getAbsolutePath().replaceAll("[\\\\/:]", "_")), target.detail.getDelHis());
            }
            for (String[] kind : kinds) {
                for (Object file : changes.getJSONArray(kind[0])) {
                    log.append(target.usi.getMainInfoMsg()).append(' ').append(kind[1]).append(' ').append(new File(target.folder, file.toString())).append('\n');
                }
            }
        }
        FileUtils.writeStringToFile(changeLog(upTask), log.toString(), StandardCharsets.UTF_8, true);
    }

    /**
     * The log of the files that the task's upgrade changed.
     */
    public static File changeLog(UpTask upTask) {
        return new File(GCONSTUClient.upgradeCenterPath + "fileChangeLog" + File.separator + upTask.getTaskId() + ".log");
    }

    /**
     * Runs the statements of the package's SQL files (&lt;service folder&gt;/sql/*.sql, by name)
     * on the business database of the first chosen instance of the service, each recorded in
     * UP_SQLEXECUTELOG; a statement that a rule of UpSqlRuleHandler matches is skipped, and one
     * that ran or was skipped before is not run again. Nothing runs with disableExecuteSql = 1.
     */
    private void executeSql(UpTask upTask) throws Exception {
        if ("1".equals(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"))) {
            uplogger.info("已配置不执行SQL，跳过执行SQL", true);
            return;
        }
        UpPackageFile upg = upTask.getUpgradePackages().get(0);
        UpSqlRuleHandler rules = new UpSqlRuleHandler();
        UpSqlRuleHandler.AssignTables assignTables = rules.new AssignTables();
        UpSqlRuleHandler.TableDataCount tableDataCount = rules.new TableDataCount();
        SqlExecuteLogMapper logs = new SqlExecuteLogMapper();
        Set<String> projects = new HashSet<>();
        targets(upTask, 0, upTask.getCurrentBatch() - 1).forEach(target -> projects.add(target.detail.getProjectname()));
        for (Target target : batchTargets(upTask)) {
            File[] sqlFiles = new File(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode(),
                    target.detail.getProjectname() + File.separator + "sql").listFiles((dir, name) -> name.endsWith(".sql"));
            if (sqlFiles == null || !projects.add(target.detail.getProjectname())) {
                continue;
            }
            Arrays.sort(sqlFiles);
            String serverId = target.usi.getServerId();
            Map<String, String> db = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverId));
            for (File sqlFile : sqlFiles) {
                List<SqlExecuteLog> done = logs.queryInEm(upTask.getTaskId(), serverId, null, sqlFile.getName());
                for (String statement : new String(Files.readAllBytes(sqlFile.toPath()), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                    String sql = statement.trim();
                    SqlExecuteLog log = done.stream().filter(l -> sql.equals(l.getExecDetail())).findFirst().orElse(new SqlExecuteLog());
                    if (sql.isEmpty() || log.getId() != null && log.getErrCount() == 0) {
                        continue;
                    }
                    Script script = new Script();
                    script.setId(IdUtil.getSnowflakeNextIdStr());
                    script.setSqlfileId(sqlFile.getName());
                    script.setServerId(serverId);
                    Matcher table = SQL_TARGET.matcher(sql);
                    script.setSqlTargetName(table.find() ? table.group(1) : null);
                    assignTables.check(script);
                    tableDataCount.check(script);
                    String rule = new ScriptMatchRepositoryImpl().getRuleDesc(script.getId());
                    log.setTaskId(upTask.getTaskId());
                    log.setServerId(serverId);
                    log.setServerName(target.usi.getServerName());
                    log.setIp(target.usi.getMachineInfo().getIp());
                    log.setSqlFileName(sqlFile.getName());
                    log.setSqlFilePath(sqlFile.getPath());
                    log.setDbName(Util.null2String(new UpMicroServerManager().getDbNameByServerName(target.usi.getServerName())));
                    log.setDataId(db.get("dataId"));
                    log.setDbUrl(db.get("url"));
                    log.setUpgNames(upg.getPgFileName());
                    log.setExectime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    log.setExecDetail(sql);
                    log.setErrCount(0);
                    if (rule != null) {
                        log.setSkipCount(1);
                        log.setMessage(rule);
                    } else {
                        try {
                            new CloudDBUtilsE10().executeSqlNew(serverId, sql, false, null);
                            log.setMessage("执行成功");
                        } catch (Exception e) {
                            log.setErrCount(1);
                            log.setMessage(e.getMessage());
                        }
                    }
                    logs.save2Em(log);
                    if (log.getErrCount() > 0) {
                        throw new Exception(sqlFile.getName() + "执行失败：" + log.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Makes the image of each service whose build folder was upgraded, from its folder under
     * dockerServer (front for the front end) with its Dockerfile, tagged with the time, pushes it
     * to the image registry of the docker settings (imageRepository) and keeps its tag in
     * docker_image; a service in the Kubernetes cluster (k8s.deploy.&lt;name&gt;) is then set to it.
     */
    private void productImage(UpTask upTask) throws Exception {
        String repository = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository");
        String tag = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        DockerImageMapper images = new DockerImageMapper();
        for (Target target : targets(upTask)) {
            if (!target.container) {
                continue;
            } else if (Util.isBlank(repository)) {
                throw new Exception("未设置镜像仓库");
            }
            String name = target.usi.getServerName();
            String project = target.detail.getProjectname();
            File context = new File(GCONSTUClient.dockerServer + UpTask.projectToFolderMap.getOrDefault(project, project).split("/")[0]);
            String image = repository + "/" + name + ":" + tag;
            ContainerUtil.makingImage(image, new File(context, "Dockerfile").getPath(), context.getPath());
            if (images.queryByImageName(name).isEmpty()) {
                images.insert(name, tag);
            } else {
                images.updateStatus(name, tag);
            }
            if (ServiceUtil.isK8sDeploy(name) && KubectlTools.kubectl(60000L, "set", "image", "deployment/" + name, name + "=" + image) == null) {
                throw new Exception("Kubernetes集群中" + name + "的镜像更新失败");
            }
            uplogger.info("镜像" + image + "已推送", true);
        }
    }
}
