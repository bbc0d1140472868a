package weaver.monitor.upgrade.dockerup;

import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.setting.Setting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.upgrade.dockerup.impl.DockerCreateTaskState;
import weaver.monitor.upgrade.dockerup.impl.DockerVerifyCheckCodeState;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteLogMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpCheckServerUtil;
import weaver.monitor.upgrade.microup.UpE10ServerInfosCheck;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.UpgradeReportUtil;
import weaver.monitor.upgrade.microup.policy.Half;
import weaver.monitor.upgrade.microup.policy.Policy;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * Runs the container-upgrade actions on the task's current step: creating a task goes through
 * DockerCreateTaskState, taking and checking a package through DockerVerifyCheckCodeState; the
 * servers are chosen in batches by a policy, checked, upgraded step by step by UpDockerSteps (on
 * the task's websocket) and reported on. Stopping ends the task, and an action the current step
 * does not take is refused.
 */
public class UpDockerStateHandler {

    private static final UpDockerStateHandler INSTANCE = new UpDockerStateHandler();

    private static final String UPGRADE_PLUGIN = UpDockerSteps.UPGRADE_PLUGIN;

    private final TaskManager taskManager = TaskManager.getInstance();

    private final UpDockerSteps steps = new UpDockerSteps();

    public static UpDockerStateHandler getInstance() {
        return INSTANCE;
    }

    private UpTask task(HttpServletRequest request) {
        return taskManager.getUpTaskByTaskId(Util.null2String(request.getAttribute("taskId")));
    }

    private boolean at(HttpServletRequest request, Status... steps) {
        UpTask upTask = task(request);
        for (Status step : steps) {
            if (upTask != null && upTask.getStatus() == step) {
                return true;
            }
        }
        return false;
    }

    public JSONObject createTask(HttpServletRequest request) {
        return new DockerCreateTaskState().createTask(request);
    }

    public JSONObject startUpgrade(HttpServletRequest request) {
        if (!at(request, Status.CREATE_TASK)) {
            return outOfStep(request);
        }
        TaskManager.changeStatus(task(request).getTaskId(), Status.CREATE_TASK, Status.START_UPGRADE);
        return UpHelper.successed("开始升级，请上传补丁包");
    }

    public JSONObject stopUpgrade(HttpServletRequest request) {
        taskManager.removeUpTask(Util.null2String(request.getAttribute("taskId")));
        return UpHelper.successed("升级任务已停止");
    }

    public JSONObject forceStopUpgrade(HttpServletRequest request) {
        return stopUpgrade(request);
    }

    /**
     * The packages uploaded to this monitor (its upload folder).
     */
    public JSONObject getUploadPackage(HttpServletRequest request) {
        JSONObject res = UpHelper.successed("获取升级包成功");
        JSONArray packages = new JSONArray();
        File[] files = new File(GCONSTUClient.uploadPackage_master).listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            JSONObject pg = new JSONObject(true);
            pg.put("pgFileName", file.getName());
            pg.put("pgFullPath", file.getAbsolutePath());
            pg.put("pglength", file.length());
            packages.add(pg);
        }
        res.put("data", packages);
        return res;
    }

    public JSONObject getHistoryPackage(HttpServletRequest request) {
        return getUploadPackage(request);
    }

    public JSONObject getLocalPackage(HttpServletRequest request) {
        return getUploadPackage(request);
    }

    public JSONObject uploadPackage(HttpServletRequest request) {
        if (at(request, Status.START_UPGRADE)) {
            return DockerVerifyCheckCodeState.getInstance().uploadPackage(request);
        }
        return at(request, Status.UPLOAD_PACKAGE) ? takePackage(request) : outOfStep(request);
    }

    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        if (at(request, Status.START_UPGRADE)) {
            return DockerVerifyCheckCodeState.getInstance().weaverPackageUpNext(request);
        }
        return at(request, Status.UPLOAD_PACKAGE) ? packagesTaken(request) : outOfStep(request);
    }

    /**
     * Takes the package file pgFullPath on this monitor into the task: its name, code (the name
     * without .zip) and MD5.
     */
    public JSONObject takePackage(HttpServletRequest request) {
        File file = new File(Util.null2String(request.getAttribute("pgFullPath")));
        if (!file.isFile()) {
            return UpHelper.failed("未找到补丁包：" + file);
        }
        UpPackageFile upg = new UpPackageFile();
        upg.setPgFileName(file.getName());
        upg.setPgCode(file.getName().replaceAll("\\.(zip|wes)$", ""));
        upg.setPgFullPath(file.getAbsolutePath());
        upg.setDecryptPgFullPath(file.getAbsolutePath());
        upg.setPglength(file.length());
        upg.setMd5Code(SecureUtil.md5(file));
        List<UpPackageFile> packages = task(request).getUpgradePackages();
        packages.clear();
        packages.add(upg);
        JSONObject res = UpHelper.successed("补丁包上传成功");
        res.put("pgCode", upg.getPgCode());
        return res;
    }

    /**
     * Going on from the upload needs a package taken.
     */
    public JSONObject packagesTaken(HttpServletRequest request) {
        if (task(request).getUpgradePackages().isEmpty()) {
            return UpHelper.failed("请先上传补丁包");
        }
        return UpHelper.successed("补丁包已上传，请校验");
    }

    public JSONObject verifyCheckCode(HttpServletRequest request) {
        if (!at(request, Status.UPLOAD_PACKAGE) || task(request).getUpgradePackages().isEmpty()) {
            return outOfStep(request);
        }
        return DockerVerifyCheckCodeState.getInstance().verifyCheckCode(request);
    }

    public JSONObject reChoosePackage(HttpServletRequest request) {
        if (!at(request, Status.UPLOAD_PACKAGE)) {
            return outOfStep(request);
        }
        task(request).getUpgradePackages().clear();
        return UpHelper.successed("请重新选择补丁包");
    }

    /**
     * Whether the task's package is taken and its code checked.
     */
    public boolean packageChecked(HttpServletRequest request) {
        return at(request, Status.UPLOAD_PACKAGE) && !task(request).getUpgradePackages().isEmpty()
                && task(request).getUpgradePackages().get(0).getCheckpass() == 1;
    }

    /**
     * The E10 services that can be upgraded, and the policies to batch them by.
     */
    public JSONObject getAllServerByTaskId(HttpServletRequest request) {
        if (!packageChecked(request)) {
            return outOfStep(request);
        }
        JSONObject res = UpHelper.successed("获取服务成功");
        JSONArray servers = new JSONArray();
        for (UpServerInfo usi : new UpServerInfoManager().getE10ServerInfoList()) {
            JSONObject server = new JSONObject(true);
            server.put("serverId", usi.getServerId());
            server.put("serverName", usi.getServerName());
            server.put("ip", usi.getMachineInfo() == null ? "" : usi.getMachineInfo().getIp());
            servers.add(server);
        }
        res.put("data", servers);
        JSONArray buttons = new JSONArray();
        buttons.add(Half.getButton());
        res.put("upPolicyButtons", buttons);
        return res;
    }

    public JSONObject selectServers(HttpServletRequest request) {
        if (!packageChecked(request)) {
            return outOfStep(request);
        }
        return selectServers(request, new Half(), Half.getButton());
    }

    /**
     * Splits the chosen services (serverIds, a JSON array) into batches by the policy; the task
     * goes on to its checks.
     */
    public JSONObject selectServers(HttpServletRequest request, Policy policy, JSONObject button) {
        JSONArray ids = JSON.parseArray(Util.null2String(request.getAttribute("serverIds"), "[]"));
        List<SelectServerVO> chosen = new ArrayList<>();
        for (UpServerInfo usi : new UpServerInfoManager().getE10ServerInfoList()) {
            if (ids.contains(usi.getServerId())) {
                SelectServerVO vo = new SelectServerVO();
                vo.setServerId(usi.getServerId());
                vo.setServerName(usi.getServerName());
                vo.setIp(usi.getMachineInfo() == null ? "" : usi.getMachineInfo().getIp());
                chosen.add(vo);
            }
        }
        if (chosen.isEmpty()) {
            return UpHelper.failed("请选择要升级的服务");
        }
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> batches;
        try {
            batches = policy.getResult(chosen);
        } catch (Exception e) {
            return UpHelper.failed(e.getMessage());
        }
        UpTask upTask = task(request);
        List<List<SelectServerVO>> taskBatches = new ArrayList<>();
        batches.values().stream().filter(b -> !b.isEmpty()).forEach(b -> taskBatches.add(new ArrayList<>(b)));
        upTask.setBatches(taskBatches);
        TaskManager.changeStatus(upTask.getTaskId(), Status.UPLOAD_PACKAGE, Status.SELECT_SERVERS);
        JSONObject res = UpHelper.successed("选择服务完成，升级策略：" + button.getString("title"));
        res.put("batches", batches);
        return res;
    }

    /**
     * The checks before the upgrade: every chosen server's robot answers and the server runs, a
     * chosen IM server's database is the E10 database, the disks have room, and the E10
     * services' clusters and configs are as before; then the task goes on to its upgrade.
     */
    public JSONObject checkdb(HttpServletRequest request) {
        if (!at(request, Status.SELECT_SERVERS)) {
            return outOfStep(request);
        }
        UpTask upTask = task(request);
        UpCheckServerUtil check = new UpCheckServerUtil();
        JSONArray results = new JSONArray();
        boolean passed = true;
        try {
            for (List<SelectServerVO> batch : upTask.getBatches()) {
                for (SelectServerVO vo : batch) {
                    JSONObject connect = check.checkOneServerConnect(vo.getServerId(), UPGRADE_PLUGIN, new HashMap<>());
                    JSONObject status = check.checkOneServerStatus(vo.getServerId());
                    passed &= connect.getIntValue("status") == 1 && status.getIntValue("status") == 1;
                    JSONObject result = new JSONObject(true);
                    result.put("serverName", vo.getServerName());
                    result.put("ip", vo.getIp());
                    result.put("connect", connect.getString("message"));
                    result.put("serverStatus", status.getString("message"));
                    if ("weaver-im".equals(vo.getServerName())) {
                        JSONObject imDb = check.compareImDbMsg(new UpServerInfoManager().getServerInfosByID(vo.getServerId()).get(0));
                        passed &= imDb.getIntValue("status") == 1;
                        result.put("imDb", imDb.getString("message"));
                    }
                    results.add(result);
                }
            }
            Map<String, String> disk = check.checkDiskInfo();
            if (disk != null && !disk.isEmpty()) {
                passed = false;
                JSONObject result = new JSONObject(true);
                result.put("disk", disk);
                results.add(result);
            }
        } catch (Exception e) {
            return UpHelper.failed("升级前检查异常：" + e.getMessage());
        }
        JSONObject e10 = new UpE10ServerInfosCheck().check(upTask.getTaskId());
        if (!passed || e10.getIntValue("status") == 0) {
            JSONObject res = UpHelper.failed(passed ? e10.getString("message") : "升级前检查不通过");
            res.put("data", results);
            return res;
        }
        TaskManager.changeStatus(upTask.getTaskId(), Status.SELECT_SERVERS, Status.CHECK_DB);
        JSONObject res = UpHelper.successed("升级前检查通过");
        res.put("data", results);
        return res;
    }

    /**
     * Runs the upgrade's steps one after the other (after the package's transfer when
     * transferPackage did it), each told on the task's websocket, to its end or to a step that
     * fails. The customer first says that the business database is backed up, unless no SQL is
     * to run (disableExecuteSql = 1).
     */
    public synchronized JSONObject autoUpgrade(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (!at(request, Status.CHECK_DB, Status.TRANSFER_PACKAGE) || upTask.isRunning() || upTask.getFailedMessage() != null) {
            return outOfStep(request);
        }
        if (!upTask.isDbBakVerified() && !"1".equals(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"))) {
            return UpHelper.failed("请先确认业务数据库已备份");
        }
        steps.start(upTask, false);
        return UpHelper.successed("升级已开始");
    }

    /**
     * Puts the package on the machines of the chosen services, after the checks.
     */
    public synchronized JSONObject transferPackage(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (!at(request, Status.CHECK_DB)) {
            return outOfStep(request);
        }
        return steps.run(upTask, 0, 1) ? UpHelper.successed("补丁包传输完成") : UpHelper.failed(upTask.getFailedMessage());
    }

    /**
     * The customer says that the business database is backed up, which autoUpgrade waits for.
     */
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        if (!at(request, Status.CHECK_DB, Status.TRANSFER_PACKAGE)) {
            return outOfStep(request);
        }
        task(request).setDbBakVerified(true);
        return UpHelper.successed("已确认数据库备份");
    }

    /**
     * Runs the step that failed again, and the steps after it.
     */
    public synchronized JSONObject continueExecute(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask.isRunning() || upTask.getFailedMessage() == null) {
            return UpHelper.failed("当前没有执行失败的升级步骤");
        }
        steps.start(upTask, true);
        return UpHelper.successed("继续执行" + upTask.getStatus().getKey());
    }

    public JSONObject getUpgradeMessage(HttpServletRequest request) {
        JSONObject res = UpHelper.successed("获取升级信息成功");
        res.put("currentStep", task(request).getStatus().getKey());
        res.put("errorMessage", task(request).getFailedMessage());
        return res;
    }

    public JSONObject showSuccessInfo(HttpServletRequest request) {
        if (!at(request, Status.UPGRADE_SUCCESS)) {
            return outOfStep(request);
        }
        return new UpgradeReportUtil().loadUpgradeReport(task(request).getTaskId());
    }

    /**
     * The current step of the task takes no such action.
     */
    private JSONObject outOfStep(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) {
            return UpHelper.failed("升级任务不存在或已停止");
        }
        return UpHelper.failed("当前升级步骤" + upTask.getStatus().getKey() + "不能执行该操作");
    }

    /**
     * A reconnect code, as the history of the upgrades gives it for the task, lets the caller's
     * machine take the task over.
     */
    public JSONObject verifyReconnectUpgradeCode(HttpServletRequest request) {
        UpTask upTask = task(request);
        String code = SecurityHelper.encrypt("RECONNECT_CODE_KEY_PLACEHOLDER", upTask.getIp() + upTask.getTaskId());
        if (!code.equals(Util.null2String(request.getAttribute("reconnectUpgradeCode")))) {
            return UpHelper.failed("接回码错误");
        }
        upTask.setIp(UpHelper.getRequestIp(request));
        return UpHelper.successed("接回码校验通过");
    }

    /**
     * Takes the task back on the page of the machine that created or took it over: its step, the
     * failure it stopped at, its package and its batches.
     */
    public JSONObject reconnectUpgrade(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (!upTask.getIp().equals(UpHelper.getRequestIp(request))) {
            return UpHelper.failed("该升级任务由" + upTask.getIp() + "发起，请先校验接回码");
        }
        JSONObject res = getUpgradeMessage(request);
        res.put("message", "已接回升级任务");
        res.put("pgCodes", upTask.getUpgradePackages().stream().map(UpPackageFile::getPgCode).collect(Collectors.toList()));
        res.put("batches", upTask.getBatches());
        return res;
    }

    /**
     * The image registries that the images can be pushed to (docker settings imageRepositories),
     * and the one they are pushed to (imageRepository).
     */
    public JSONObject getImageRepositories(HttpServletRequest request) {
        JSONObject res = UpHelper.successed("获取镜像仓库成功");
        res.put("mainRepository", Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository")));
        res.put("data", repositories());
        return res;
    }

    private static List<String> repositories() {
        String list = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepositories"));
        return list.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list.split(",")));
    }

    private static void storeDockerSetting(String key, String value) {
        FileUtil.touch(ConfigPath.DOCKER_CONFIG_PATH);
        Setting setting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        setting.set(key, value);
        setting.store(ConfigPath.DOCKER_CONFIG_PATH);
    }

    /**
     * The images are pushed to the registry imageRepository from now on.
     */
    public JSONObject setMainRepository(HttpServletRequest request) {
        String repository = Util.null2String(request.getAttribute("imageRepository"));
        if (!repositories().contains(repository)) {
            return UpHelper.failed("未找到镜像仓库：" + repository);
        }
        storeDockerSetting("imageRepository", repository);
        return UpHelper.successed("主仓库已设置为" + repository);
    }

    /**
     * Logs in to the image registry host (user, password) and keeps it with its project
     * (projectName) among the registries; the first one kept is the one the images are pushed to.
     */
    public JSONObject addImageRepository(HttpServletRequest request) {
        String host = Util.null2String(request.getAttribute("host")).replace("https://", "").replace("http://", "");
        String repository = (host + "/" + Util.null2String(request.getAttribute("projectName"))).replace("//", "/");
        String user = Util.null2String(request.getAttribute("user"));
        String login = CommandUtil.execSystemCommand("docker login " + quote(host)
                + (user.isEmpty() ? "" : " -u " + quote(user) + " -p " + quote(Util.null2String(request.getAttribute("password")))));
        if (!login.contains("Login Succeeded")) {
            return UpHelper.failed("镜像仓库登录失败：" + login.trim());
        }
        List<String> repositories = repositories();
        if (!repositories.contains(repository)) {
            repositories.add(repository);
            storeDockerSetting("imageRepositories", String.join(",", repositories));
        }
        if (Util.isBlank(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository"))) {
            storeDockerSetting("imageRepository", repository);
        }
        return UpHelper.successed("镜像仓库已添加：" + repository);
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * The log of the files that this upgrade changed, once they are overwritten.
     */
    public JSONObject downloadFileChangeLog(HttpServletRequest request) {
        File log = UpDockerSteps.changeLog(task(request));
        if (!log.isFile()) {
            return UpHelper.failed("本次升级还没有覆盖文件");
        }
        JSONObject res = UpHelper.successed("获取文件变更日志成功");
        res.put("fileName", log.getName());
        res.put("filePath", log.getAbsolutePath());
        res.put("data", FileUtil.readUtf8Lines(log));
        return res;
    }

    /**
     * Writes the versions of the E10 services (the version files in their folders) into a file
     * of versionUpgrade/versionInfoHis and answers its name.
     */
    public JSONObject exportVersion(HttpServletRequest request) {
        StringBuilder versions = new StringBuilder();
        for (UpServerInfo usi : new UpServerInfoManager().getE10ServerInfoList()) {
            for (File dir : UpFileUtil.versionDirs(usi.getServerName(), new File(usi.getServerDir()))) {
                File[] files = dir.listFiles((parent, name) -> name.startsWith("version_") && name.endsWith(".properties"));
                for (File file : files == null ? new File[0] : files) {
                    versions.append(usi.getMainInfoMsg()).append('=').append(file.getName()).append('\n');
                }
            }
        }
        if (versions.length() == 0) {
            return UpHelper.failed("没有可导出的版本信息");
        }
        File file = new File(GCONSTUClient.versionInfoHisPath + "version_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
        FileUtil.writeUtf8String(versions.toString(), file);
        JSONObject res = UpHelper.successed("导出版本信息成功");
        res.put("fileName", file.getName());
        res.put("filePath", file.getAbsolutePath());
        return res;
    }

    /**
     * The statements of this upgrade that the SQL rules matched and that were skipped, to be dealt
     * with by hand.
     */
    public JSONObject fastDealInfo(HttpServletRequest request) {
        JSONObject res = UpHelper.successed("获取快速处理信息成功");
        res.put("data", new SqlExecuteLogMapper().queryInEm(task(request).getTaskId(), null, null, null).stream()
                .filter(log -> log.getSkipCount() > 0).collect(Collectors.toList()));
        return res;
    }

    /**
     * Sets the SQL rules: the tables whose statements are skipped (assignTables, names separated
     * by commas) and the rows from which a table's statements are skipped too (tableDataCount).
     */
    public JSONObject fastDealConfig(HttpServletRequest request) {
        String assignTables = Util.null2String(request.getAttribute("assignTables"));
        String tableDataCount = Util.null2String(request.getAttribute("tableDataCount"));
        if (!tableDataCount.matches("\\d*")) {
            return UpHelper.failed("表数据量必须是整数：" + tableDataCount);
        }
        if (!assignTables.isEmpty()) {
            PropUtil.writeProperties(CloudConstant.upSqlRuleConfigPath, "assignTables", assignTables);
        }
        if (!tableDataCount.isEmpty()) {
            PropUtil.writeProperties(CloudConstant.upSqlRuleConfigPath, "tableDataCount", tableDataCount);
        }
        return UpHelper.successed("快速处理配置已保存");
    }
}
