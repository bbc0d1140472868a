/*
 * Runs a whole-system migration on the target environment and keeps the tables and static flags
 * that the run depends on. Each entry point finds the migration uuid in uuidFile.txt under
 * MIGRATION_DIR, or asks the mapper for it. It then sets the ES and nacos auth flags from marker
 * files and installs the surrounding services through MigrationAroundService. After that it
 * imports MongoDB data, installs the microservices through MigrationE10Service and repairs the
 * nacos configuration. Progress goes to the websocket helper when one is bound, and always to the
 * migration logger. Shared static state covers the two auth flags, migrationInstallArund, the
 * continue-loading flag with its lock, and the nine base tables that are backed up as
 * "<name>_migration" before they are cleared.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallContainerService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

public class StartMigrationService {

  /**
   * Resolved once, when the class is first initialized, and shared by every instance and by the
   * static table helpers below.
   */
  private static JdbcTemplate jdbcTemplate = SpringContextUtil
    .getBean(JdbcTemplate.class);

  /**
   * Stays null when the no-argument constructor is used. Only showMsg checks for null;
   * checkAroundInstallSuccess, both migration entries and closeNacosAuth call it directly, so they
   * need an instance built with a target page.
   */
  public MigrationWsUtil wsUtil = null;

  /**
   * Binds progress messages to the given page, so users can follow the steps of a run there.
   */
  public StartMigrationService(String targetPage) {
    wsUtil = new MigrationWsUtil(targetPage);
  }

  public StartMigrationService() {
  }

  /**
   * Base tables that bakBasicData copies to "<table>_migration", that renameMigrationTable moves
   * aside and that bakAndClearBasicData empties; all three loops walk this list in the order it is
   * filled below.
   */
  private static List<String> bakTableList = new ArrayList<String>();

  static {
    bakTableList.add("machine_info");
    bakTableList.add("server_machine");
    bakTableList.add("monitoragent");
    bakTableList.add("server_info");
    bakTableList.add("around_server");
    bakTableList.add("server_manager_log");
    bakTableList.add("dbSetting");
    bakTableList.add("mysqlSeting");
    bakTableList.add("redisSeting");
  }

  /**
   * Supplies the task id and migration uuid and logically deletes the migration record once a run
   * finishes.
   */
  private MigrationServerMpper migrationServerMpper
    = new MigrationServerMpper();


  /**
   * Holds "0" while no migration runs. A run sets it to "1" when es.txt exists in the uuid
   * directory and to "2" otherwise, then puts "0" back at the end. Being static, one value is
   * shared by every instance and thread.
   */
  public static String esAuthCheck = "0";

  /**
   * Same life cycle as esAuthCheck, but driven by the nacos.txt marker file.
   */
  public static String nacosAuthCheck = "0";

  public static String getEsAuthCheck() {
    return esAuthCheck;
  }

  public static void setEsAuthCheck(String esAuthCheck) {
    StartMigrationService.esAuthCheck = esAuthCheck;
  }

  public static String getNacosAuthCheck() {
    return nacosAuthCheck;
  }

  public static void setNacosAuthCheck(String nacosAuthCheck) {
    StartMigrationService.nacosAuthCheck = nacosAuthCheck;
  }

  /**
   * Imports MongoDB data first and Zookeeper data second, both from the directory of a fixed uuid
   * rather than one looked up from the migration record.
   */
  public void testImportData() {
    String migration_uuid = "20220424test";
    MongodbService.importMongoDbData(migration_uuid);
    ZookeeperService.importZookeeperData(migration_uuid);
  }

  /**
   * Needs a task id from the mapper and returns with only a log line when there is none.
   */
  public void aroundInstall() {
    String taskId = migrationServerMpper.getTaskId();
    if (null == taskId || taskId.length() < 1) {
      SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
      return;
    }
    // Installation runs before the uuid lookup, so a missing uuid below is only logged and does
    // not undo the install.
    new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
    // The uuid file under MIGRATION_DIR comes first; the mapper's stored uuid is used only when
    // the file gives null or an empty string.
    String migration_uuid = ZookeeperService
      .readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
    if (null == migration_uuid || migration_uuid.length() < 1) {
      migration_uuid = migrationServerMpper.getMigrationUuid();
      if (null == migration_uuid || migration_uuid.length() < 1) {
        SystemMigrationLogger.info("无法获取migration_uuid");
        return;
      }
    }
  }


  /**
   * Type 0 is the plain progress type that the rest of the class uses for ordinary messages.
   */
  public void showMsg(String msg) {
    showMsg(msg, 0);
  }

  /**
   * The websocket send is skipped when no page is bound, but both log writes always happen, so
   * messages are never lost from the logs.
   */
  public void showMsg(String msg, int type) {

    if (wsUtil != null) {
      wsUtil.sendWsMessage(msg, type);
    }
    SystemMigrationLogger.info(msg);
    LogUtil.writeLog("xcMigation", "", msg);
  }

  /**
   * Newest mongodb deployment first: dockerMongoData reads only the first row, so older rows are
   * ignored.
   */
  private String queryMongoPath = "select install_path,machine_id from server_machine where server_name ='mongodb' order by create_time desc";

  /**
   * 处理mongo数据
   *
   * @param migrationUuid
   * @return
   */
  public String dockerMongoData(String migrationUuid) {

    // Expects the archive at MIGRATION_DIR/<uuid>/mongodb.zip. Every failure path, including
    // exceptions, returns the same manual-handling hint instead of throwing, so callers can
    // forward the returned text without checking it.
    String fileName = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid
      + File.separator + "mongodb.zip";
    File mongoZip = new File(fileName);
    if (!mongoZip.exists() || !mongoZip.isFile()) {
      return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
    }
    try {
      List<Map<String, Object>> maps = jdbcTemplate.queryForList(queryMongoPath);
      if (null == maps || maps.size() <= 0) {
        return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
      }
      // The install path of the newest row is created when missing, so the local unpack or the
      // remote upload has a target directory.
      String installPath = maps.get(0).get("install_path").toString();
      if (!new File(installPath).exists()) {
        new File(installPath).mkdirs();
      }
      String machine_id = maps.get(0).get("machine_id").toString();
      MachineInfo machineInfo = MachineInfoManager.getInstance()
        .getMachineInfoById(machine_id);

      //本机直接解压
      if (machine_id.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
        // Here the archive is unpacked directly into the install path with no HTTP call to an
        // agent.
        ZipUtils.unpack(new File(fileName), new File(installPath));
        return "mongodb数据处理完成";
      }

      List<String> uploadList = new ArrayList<String>();
      uploadList.add(fileName);
      SystemMigrationLogger.info("开始向代理节点传输迁移包：" + fileName + "//installPath:" + installPath);

      // Uploads the archive into the same install path on the agent's machine. parseRs counts the
      // upload as done only when the JSON reply has status 1.
      String resp = HttpClient
        .postUpdateSecurity(machineInfo.getIp(), false, installPath, uploadList);

      SystemMigrationLogger.info("dockerMongoData--->传输mongo包结果resp:" + resp);

      boolean result = parseRs(resp);
      SystemMigrationLogger.info("传输补丁包返回值:" + result);
      if (!result) {
        SystemMigrationLogger.info("dockerMongoData--->传输mongo包结果：" + fileName);
        return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
      }
      SystemMigrationLogger.info("开始调用代理处理mongo数据");
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("installPath", installPath);
      // Asks the agent to unpack the uploaded archive. The text in the reply's data field becomes
      // the message returned to the caller.
      String respon = HttpClient
        .doPostSecurity("dockerMongoUnzip",
                        "e-monitor-robot-e10",
                        machineInfo.getIp(), map,
                        21600000,
                        15000);
      SystemMigrationLogger.info("dockerMongoUnzip调用文件覆盖返回值:" + respon);
      SystemMigrationLogger.info("调用文件打包返回值:" + respon);
      JSONObject jsonObject = JSON.parseObject(respon);
      // Missing JSON, a missing data field or an empty data field all fall back to the
      // manual-handling hint.
      if (null == jsonObject || null == jsonObject.getString("data")
        || jsonObject.getString("data").length() <= 0) {
        return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
      }
      return jsonObject.getString("data");
    } catch (Exception e) {
      e.printStackTrace();
      SystemMigrationLogger.info("处理mongo数据抛出异常，容器周边，请排查:" + e.toString());
      return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
    }
  }

  /**
   * 校验周边服务是否安装成功
   *
   * @param taskId
   * @return
   */
  public boolean checkAroundInstallSuccess(String taskId) {
    // Counts only enabled, non-deleted rows of this task that are in status 4.
    String sql =
      "select server_name,status from server_machine where server_type ='around_server' and task_id = ?"
      + " and enable =1 and deleted = 0 and status =4";
    // Five services are always required; nacos is added unless it runs standalone, and e10-front
    // is added unless it runs as a container.
    List<String> serverNameList = new ArrayList<String>();
    serverNameList.add("elasticsearch");
    serverNameList.add("nginx");
    serverNameList.add("redis");
    serverNameList.add("rabbitmq");
    serverNameList.add("mongodb");
    //兼容单体nacos
    if (!NacosService.isStandAlone()) {
      serverNameList.add("nacos");
    }
    if (!ServiceUtil.isContainerServer("e10-front")) {
      serverNameList.add("e10-front");
    }
    // A set is used, so a service with several installed rows counts once.
    Set<String> installSet = new HashSet<String>();
    List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, taskId);
    String installStrInputLog = "";
    if (null != mapList && mapList.size() > 0) {
      for (Map<String, Object> map : mapList) {
        String serverName = map.get("server_name").toString();
        installSet.add(serverName);
        installStrInputLog = installStrInputLog + serverName + ",";
      }
    }
    SystemMigrationLogger.info("已安装好的周边如下:" + installStrInputLog);
    // At least five distinct installed names are needed before each required name is checked. For
    // example, with only elasticsearch, nginx, redis and rabbitmq installed (four), the generic
    // failure message is sent. With those four plus mongodb but nacos required and missing, the
    // loop reports nacos.
    if (installSet.size() > 4) {
      for (String aroundName : serverNameList) {
        if (!installSet.contains(aroundName)) {
          wsUtil.sendWsMessage("周边" + aroundName + ",没有手动处理完成。", 0);
          return false;
        }
      }
      SystemMigrationLogger.info("周边已手动处理完成");
      return true;
    } else {
      wsUtil.sendWsMessage("失败的周边没有全部处理好，请联系管理员手动安装好失败的周边，并处理around_server，server_mchine中数据", 0);
      return false;
    }
  }

  /**
   * 重试迁移全套迁移逻辑
   *
   * @param taskId
   * @return
   */
  public boolean retryMigrationTotalEntry(String taskId) {
    //周边手动处理失败，可通过此接口重试
    String updateServerMachine_sql =
      "update server_machine set status = 0 where task_id = ? and status = 5";
    // Puts this task's rows in status 5 back to 0, so the install API below picks them up again.
    jdbcTemplate.update(updateServerMachine_sql, taskId);
    SystemMigrationLogger.info("updateServerMachine_sql:" + updateServerMachine_sql + " taskId:" + taskId);

    // When this reinstall fails, the method returns before the try block, so the finally cleanup
    // and the migrationInstallArund reset are never reached on that path.
    boolean flagRetry = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
    if (flagRetry) {
      wsUtil.sendWsMessage("周边服务安装完成", 0);
      SystemMigrationLogger
        .info("周边失败的情况已经处理掉了，周边数据入库成功，继续往下迁移操作");
    } else {
      wsUtil.sendWsMessage("周边服务安装失败，请联系管理员处理周边安装失败的问题后继续",
                           4);
      return false;
    }
    wsUtil.sendWsMessage("周边处理完成，继续迁移操作...", 0);
    //开启迁移安装周边标志
    StartMigrationService.migrationInstallArund = true;

    String migration_uuid = "";
    // Collects the step outcomes; its isSuccess decides in the finally block whether migration
    // data is cleared and the license pushed.
    MigrationResult result = new MigrationResult();
    result.setTaskId(taskId);
    result.setAround(flagRetry);

    try {

      // Same uuid lookup order as the other entry points: the uuid file first, then the mapper.
      migration_uuid = ZookeeperService
        .readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
      if (null == migration_uuid || migration_uuid.length() < 1) {
        migration_uuid = migrationServerMpper.getMigrationUuid();
      }
      result.setMigrationUuid(migration_uuid);

      // On this platform the install plan is written out and the db_id mapping is applied before
      // any service is touched.
      if (PlatformConfigHelper.isXC()) {
        savePlan();
        boolean suc = serverNameDBidHandler();
        showMsg("db_id替换结果:" + suc);

      }

      // The marker files sit at MIGRATION_DIR/<uuid>/es.txt and nacos.txt.
      String esFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid
        + File.separator + "es.txt";
      File esfile = new File(esFile);
      // "1" records that the source had ES auth (the marker exists) and "2" that it did not; both
      // are reset to "0" when the run ends.
      if (esfile.exists()) {
        SystemMigrationLogger.info("开启鉴权---ES--设置参数1");
        StartMigrationService.setEsAuthCheck("1");
      } else {
        SystemMigrationLogger.info("未开启鉴权---ES--设置参数2");
        StartMigrationService.setEsAuthCheck("2");
      }

      String nacosFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid
        + File.separator + "nacos.txt";
      File nacosfile = new File(nacosFile);
      if (nacosfile.exists()) {
        SystemMigrationLogger.info("开启鉴权---nacos--设置参数1");
        StartMigrationService.setNacosAuthCheck("1");
      } else {
        SystemMigrationLogger.info("未开启鉴权---nacos--设置参数2");
        StartMigrationService.setNacosAuthCheck("2");
      }


      migrationInstallArund = true;
      // An empty task id stops the run here, after the flags were set; the finally block still
      // clears migrationInstallArund.
      if (null == taskId || taskId.length() < 1) {
        wsUtil.sendWsMessage("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段",
                             1);
        SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
        return false;
      }
      // A second uuid lookup, this time without the file; the run stops when the mapper has none
      // either.
      if (null == migration_uuid || migration_uuid.length() < 1) {
        migration_uuid = migrationServerMpper.getMigrationUuid();
        if (null == migration_uuid || migration_uuid.length() < 1) {
          SystemMigrationLogger.info("无法获取migration_uuid");
          return false;
        }
      }
      if (!EnvCheck.continueWhenAroundFaildFlag() && !flagRetry) {
        return true;
      }

      //无论单体还是集群均导入mongo数据
      {
        SystemMigrationLogger.info("周边服务安装成功，开始导入数据");
        //导入mongo数据
        try {
          // A MongoDB import failure is only logged, so the run goes on to the microservice step.
          boolean importMongoFlag = MongodbService
            .importMongoDbData(migration_uuid);
          SystemMigrationLogger.info("mongo数据导入结果:" + importMongoFlag);
        } catch (Exception e) {
          e.printStackTrace();
          SystemMigrationLogger.info("mongo数据导入处理抛出异常:" + e.toString());
        }
      }


      //安装E10服务
      boolean succ = false;
      // This entry point tests isTomcat, while migrationTotalEntry tests isServicesTomcat. Only
      // the Xc path can stop the run; the other path marks the server step as successful without
      // checking.
      if (PlatformConfigHelper.isXC() && !PlatformConfigHelper
        .isTomcat()) {
        succ = new MigrationE10Service(wsUtil).migrationE10ServerXc(taskId);
        result.setServer(succ);
        if (!succ) {
          showMsg("微服务安装失败，请先处理");
          return false;
        }
      } else {
        wsUtil.sendWsMessage("开始迁移E10服务，请等待...", 0);
        new MigrationE10Service(wsUtil).migrationE10Server(taskId);
        result.setServer(true);
      }

      // The nacos step runs when Tomcat or standalone nacos is in use, or when a nacos port of
      // this task is open; otherwise the run stops with the config step marked failed.
      if (PlatformConfigHelper.isTomcat() || NacosService.isStandAlone() ||
          isNacosAlive(taskId)) {
        showMsg("开始处理nacos信息");
        try {
          // Cluster nacos loads the migration's nacos data, rewrites the properties and clears the
          // loaded data. On failure it warns and waits 60 seconds, so the warning can be seen
          // before the run goes on.
          if (!NacosService.isStandAlone()) {
            NacosBakProperties.handlerNacosMessage(taskId);
            succ = NacosBakProperties.fixNacosProperties(migration_uuid);
            if (!succ) {
              wsUtil.sendWsMessage("nacos中周边信息替换失败，请联系管理员人工介入修复", 0);
              Thread.sleep(60 * 1000);
            }
            result.setConfig(succ);
            NacosBakProperties.clearNacosMessage();
            showMsg("nacos信息处理完毕");
          } else {
            SystemMigrationLogger.info("单体环境单独处理naocs文件");
            // Standalone nacos is repaired through the config-center files instead of through a
            // live nacos.
            boolean flag = NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid, "", null, null);
            result.setConfig(flag);
            if (!flag) {
              wsUtil.sendWsMessage("单体处理config-center下的配置文件异常，联系管理员处理", 0);

            }
          }

        } catch (Exception e) {
          e.printStackTrace();
          SystemMigrationLogger.info("操作naocs相关文件抛出异常:" + e);
        }
        //处理数据库间dbID
        MigrationServerMpper
          .updateMigrationServerMachineDbId();

        if (PlatformConfigHelper.isTomcat()) {
          // The port check runs only in Tomcat mode.
          new CheckPortDistinctService(wsUtil).checkPortDistinct();
        }

        // Applies the LevelDB step and checks source IPs against this environment, both for this
        // uuid.
        new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);
        new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);
        SystemMigrationLogger.info("迁移结束设置参数0");
        // Returns both auth flags to their idle "0" value before the final message (type 2) is
        // sent.
        setEsAuthCheck("0");
        setNacosAuthCheck("0");
        wsUtil.sendWsMessage("全系统迁移逻辑结束", 2);

      } else {
        showMsg("nacos安装失败，请先处理nacos，迁移已中断");
        result.setConfig(false);
        return false;
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      showMsg("迁移出现异常:" + e.toString());
      return false;
    } finally {
      //关闭迁移安装周边标志
      migrationInstallArund = false;
      // flagRetry is always true here, because the false case returned before the try. Outside
      // Tomcat, data is cleared and the license pushed only after full success; in Tomcat mode the
      // flags are reset and data is cleared whatever the result.
      if (flagRetry) {
        if (!PlatformConfigHelper.isTomcat()) {
          if (result.isSuccess()) {
            migrationServerMpper.logicDelete();
            MigrationService.clearMemoryData();
            XcUtils.pushMicroLicense(taskId, "");
          }
        } else {
          setEsAuthCheck("0");
          setNacosAuthCheck("0");
          SystemMigrationLogger.info("迁移结束---ES--设置参数0");
          migrationServerMpper.logicDelete();
          MigrationService.clearMemoryData();
        }

      }
    }

  }

  /**
   * 将迁移目录下的前端包拷贝为ecology/project/build.zip
   *
   * @param migrationPath
   * @return
   */
  public boolean moveE10frontToBuild(String migrationPath) {
    // listFiles returns null for a missing directory or one that is not a directory; that case and
    // an empty directory both return false.
    File[] files = new File(migrationPath).listFiles();
    if (null != files && files.length > 0) {
      for (File fi : files) {
        // The first entry whose name contains "e10-front" or equals "build.zip" is copied and the
        // method returns at once. File.listFiles gives no guaranteed order, so with several
        // matches it is not fixed which one is used.
        if (fi.getName().contains("e10-front") || fi.getName().equals("build.zip")) {
          String dir = EnvCheck.emonitorRootPath + File.separator + "ecology";
          String projectPath = dir + File.separator + "project";
          // Creates ecology and ecology/project under emonitorRootPath, so the copy target exists.
          if (!new File(dir).exists() || !new File(dir).isDirectory()) {
            new File(dir).mkdirs();
            new File(projectPath).mkdirs();
          }
          if (!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
            new File(projectPath).mkdirs();
          }
          // The copy always lands at ecology/project/build.zip, whatever the source file is
          // called.
          boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(),
                                                            projectPath + File.separator + "build.zip");
          SystemMigrationLogger.info("拷贝前端包到技强容器路径下ecology/project下结果:" + flag);
          return flag;
        }
      }
    }
    return false;
  }


  /**
   * 全系统迁移入口
   *
   * @param taskId
   * @return
   */
  public boolean migrationTotalEntry(String taskId) {

    // A fresh result object, so this run does not carry over step outcomes from earlier runs.
    MigrationResult result = new MigrationResult();
    result.setTaskId(taskId);

    String migration_uuid = "";
    // Starts as false, so an exception before the surrounding install makes the finally block skip
    // all cleanup.
    boolean aroundFlag = false;
    try {

      // Same uuid lookup as the retry entry: the uuid file first, then the mapper.
      migration_uuid = ZookeeperService
        .readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
      if (null == migration_uuid || migration_uuid.length() < 1) {
        migration_uuid = migrationServerMpper.getMigrationUuid();
      }
      result.setMigrationUuid(migration_uuid);

      if (PlatformConfigHelper.isXC()) {
        savePlan();
        boolean suc = serverNameDBidHandler();
        showMsg("db_id替换结果:" + suc);
      }

      // Same marker-file handling as in retryMigrationTotalEntry. nacosfile is checked again near
      // the end to decide whether nacos auth gets switched off.
      String esFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid
        + File.separator + "es.txt";
      File esfile = new File(esFile);
      if (esfile.exists()) {
        SystemMigrationLogger.info("开启鉴权---ES--设置参数1");
        StartMigrationService.setEsAuthCheck("1");
      } else {
        SystemMigrationLogger.info("未开启鉴权---ES--设置参数2");
        StartMigrationService.setEsAuthCheck("2");
      }

      String nacosFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid
        + File.separator + "nacos.txt";
      File nacosfile = new File(nacosFile);
      if (nacosfile.exists()) {
        SystemMigrationLogger.info("开启鉴权---nacos--设置参数1");
        StartMigrationService.setNacosAuthCheck("1");
      } else {
        SystemMigrationLogger.info("未开启鉴权---nacos--设置参数2");
        StartMigrationService.setNacosAuthCheck("2");
      }

      //开启迁移安装周边标志
      StartMigrationService.migrationInstallArund = true;

      // An empty task id stops the run after the auth flags and migrationInstallArund were set;
      // the finally block clears migrationInstallArund, and aroundFlag is still false, so nothing
      // is deleted.
      if (null == taskId || taskId.length() < 1) {
        wsUtil.sendWsMessage("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段",
                             1);
        SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
        return false;
      }

      //容器化周边，处理mongo数据
      if (ServiceUtil.isContainerServer("mongodb")) {
        SystemMigrationLogger.info("容器化周边，处理mongo数据开始");
        // Runs only when MongoDB runs as a container; the returned message is shown whether the
        // step worked or not.
        String res = dockerMongoData(migration_uuid);
        wsUtil.sendWsMessage("容器化周边" + res, 0);

      }

      //前端包放置到build
      try {
        //uuid文件夹下的文件夹
        moveE10frontToBuild(
          ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid);


      } catch (Exception e) {
        // A failure to place the front-end package is logged and does not stop the run.
        e.printStackTrace();
        SystemMigrationLogger.info("向ecology/project/下放置build.zip异常" + e.toString());
      }


      wsUtil.sendWsMessage("开始安装周边服务", 0);

      SystemMigrationLogger.info("调用周边安装时传入的taskId:" + taskId);


      Thread.sleep(2 * 1000);
      wsUtil.sendWsMessage("正在安装周边服务请等待....", 0);
      // aroundFlag is what the install API reports. result.around comes from a separate table
      // check (installAroundSucc): true only when no surrounding row of this task is left outside
      // status 4. The two values can differ.
      aroundFlag = new MigrationAroundService()
        .inserIntoBasicDataByInstallAPI(taskId);

      result.setAround(installAroundSucc(taskId));
      if (aroundFlag) {
        wsUtil.sendWsMessage("周边服务安装完成", 0);
      } else {
        wsUtil.sendWsMessage("周边服务安装失败，请联系管理员处理周边安装失败的问题后继续",
                             4);
      }
      // Second chance to get the uuid from the mapper; if this fails, the run stops before any
      // data import.
      if (null == migration_uuid || migration_uuid.length() < 1) {
        migration_uuid = migrationServerMpper.getMigrationUuid();
        if (null == migration_uuid || migration_uuid.length() < 1) {
          SystemMigrationLogger.info("无法获取migration_uuid");
          return false;
        }
      }
      // With the continue-on-failure switch off and a failed surrounding install, the method
      // returns true here. aroundFlag is false, so the finally block does no cleanup.
      if (!EnvCheck.continueWhenAroundFaildFlag()
        && !aroundFlag) {
        return true;
      }

      //无论单体还是集群均导入mongo数据
      {
        SystemMigrationLogger.info("周边服务安装成功，开始导入数据");
        //导入mongo数据
        try {
          // The MongoDB import runs for single-node and cluster setups alike; its failure is only
          // logged.
          boolean importMongoFlag = MongodbService
            .importMongoDbData(migration_uuid);
          SystemMigrationLogger.info("mongo数据导入结果:" + importMongoFlag);
        } catch (Exception e) {
          e.printStackTrace();
          SystemMigrationLogger.info("mongo数据导入处理抛出异常:" + e.toString());
        }
      }


      //安装E10服务
      boolean succ = false;
      // Xc non-services-Tomcat uses the Xc installer and stops on failure; every other setup uses
      // the generic installer and marks the server step successful.
      if (PlatformConfigHelper.isXC() && !PlatformConfigHelper
        .isServicesTomcat()) {
        succ = new MigrationE10Service(wsUtil).migrationE10ServerXc(taskId);
        result.setServer(succ);
        if (!succ) {
          showMsg("微服务安装失败，请先处理");
          return false;
        }
      } else {
        wsUtil.sendWsMessage("开始迁移E10服务，请等待...", 0);
        new MigrationE10Service(wsUtil).migrationE10Server(taskId);
        result.setServer(true);
      }

      // Same gate as in the retry entry, but tested with isServicesTomcat.
      if (PlatformConfigHelper.isServicesTomcat() || NacosService.isStandAlone() ||
          isNacosAlive(taskId)) {
        showMsg("开始处理nacos信息");
        try {
          // ELK settings are handled in their own try block, so an error there does not skip the
          // nacos repair that follows.
          NacosBakProperties.handleELKConfig(migration_uuid);

        } catch (Exception e) {
          e.printStackTrace();
          SystemMigrationLogger.info("操作naocs相关文件抛出异常:" + e);
        }

        try {
          // Cluster nacos repair as in the retry entry: load, fix, clear, with a 60-second pause
          // after a failure warning.
          if (!NacosService.isStandAlone()) {
            NacosBakProperties.handlerNacosMessage(taskId);
            succ = NacosBakProperties.fixNacosProperties(migration_uuid);
            if (!succ) {
              wsUtil.sendWsMessage("nacos中周边信息替换失败，请联系管理员人工介入修复", 0);
              Thread.sleep(60 * 1000);
            }
            result.setConfig(succ);
            NacosBakProperties.clearNacosMessage();
            showMsg("nacos信息处理完毕");
          } else {
            SystemMigrationLogger.info("单体环境单独处理naocs文件");
            boolean flag = NacosBakProperties
              .fixNacosPropertiesByStandAlone(migration_uuid, "", null, null);
            result.setConfig(flag);
            if (!flag) {
              wsUtil.sendWsMessage("单体处理config-center下的配置文件异常，联系管理员处理",
                                   0);

            }
          }

        } catch (Exception e) {
          e.printStackTrace();
          SystemMigrationLogger.info("操作naocs相关文件抛出异常:" + e);
        }


        // Restores the containerized nginx build files; fixBuild returns false at once outside the
        // container, XC, non-services-Tomcat case.
        fixBuild();

        //处理数据库间dbID
        MigrationServerMpper
          .updateMigrationServerMachineDbId();

        // The port check runs only in services-Tomcat mode.
        if (PlatformConfigHelper.isServicesTomcat()) {
          new CheckPortDistinctService(wsUtil).checkPortDistinct();
        }

        //源环境没有nacos鉴权时关闭当前环境的nacos鉴权
        if (!PlatformConfigHelper.isServicesTomcat() && !NacosService.isStandAlone()) {
          // Nacos auth stays on when the source environment had it (the nacos.txt marker);
          // otherwise closeNacosAuth turns it off and restarts nacos.
          if (nacosfile.exists()) {
            SystemMigrationLogger.info("源环境有nacos鉴权，当前环境不给自动关闭");
          } else {
            SystemMigrationLogger.info("源环境无nacos鉴权，当前环境自动关闭鉴权");
            closeNacosAuth();
          }

        }

        //处理leveldb相关
        new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);
        // Checks whether the source environment's IPs still appear in the current environment.
        new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);
        SystemMigrationLogger.info("迁移结束设置参数0");
        // Both auth flags go back to "0" once the nacos step and the follow-up steps are done.
        setEsAuthCheck("0");
        setNacosAuthCheck("0");
        wsUtil.sendWsMessage("全系统迁移逻辑结束", 2);

      } else {
        showMsg("nacos安装失败，请先处理nacos，迁移已中断");
        result.setConfig(false);
        return false;
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      showMsg("迁移出现异常:" + e.toString());
      return false;
    } finally {
      //关闭迁移安装周边标志
      migrationInstallArund = false;
      // Cleanup happens only when the install API reported success. Outside services-Tomcat it
      // also needs a fully successful result and then pushes the license; in services-Tomcat mode
      // it resets the flags and clears data.
      if (aroundFlag) {
        if (!PlatformConfigHelper.isServicesTomcat()) {
          if (result.isSuccess()) {
            migrationServerMpper.logicDelete();
            MigrationService.clearMemoryData();
            XcUtils.pushMicroLicense(taskId, "");
          }
        } else {
          if (aroundFlag) {
            setEsAuthCheck("0");
            setNacosAuthCheck("0");
            SystemMigrationLogger.info("迁移结束---ES--设置参数0");
            migrationServerMpper.logicDelete();
            MigrationService.clearMemoryData();
          }
        }
      }
    }

  }


  /**
   * Edits conf/application.properties of a nacos instance to turn auth and auth caching off, then
   * stops and starts that instance. Both branches return inside the loop, so only the first nacos
   * entry is handled. The result is true after that entry's properties were changed, even if the
   * restart failed; false when the file is missing, the agent refuses, or there is no nacos entry.
   */
  boolean closeNacosAuth() {

    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER)
      .getServerInfosByServerName("nacos");
    if (infoList.size() > 0) {
      for (ServerInfo info : infoList) {
        String machineId = info.getMachineInfo().getId();
        //修改application文件，关闭鉴权
        String appProFilePath = info.getInstallPath() + File.separator + "conf"
          + File.separator + "application.properties";

        // For this machine id the properties file is edited with local file access instead of
        // through an agent.
        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
          File file = new File(appProFilePath);
          if (!file.exists()) {
            SystemMigrationLogger.info("nacos配置文件不存在，无法关闭nacos的鉴权");
            return false;
          }
          // Loads the current properties so that only the two auth keys change; the other settings
          // are written back unchanged.
          Properties properties = PropUtil.getProperties(file);
          properties.setProperty("nacos.core.auth.caching.enabled", "false");
          properties.setProperty("nacos.core.auth.enabled", "false");
          PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(properties));
          // A restart here means a stop through ServerAction and then a start through
          // ZipFolderService. A failed start or stop only sends warnings, and the method still
          // returns true.
          boolean closeFlag = closeServer(info);
          if (closeFlag) {
            SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
            //停服成功，开启服务
            boolean flag = new ZipFolderService().startServer(info);
            if (flag) {
              SystemMigrationLogger.info("启动nacos服务成功");
            } else {
              SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
              wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理", 0);
              SystemMigrationLogger.info("关闭nacos的鉴权成功");
            }

          } else {
            SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
            wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理", 0);

          }

          return true;
        }

        // Other machines: the agent's closeNacosAuthByMigration endpoint gets the file path. A
        // JSON reply with status "1" counts as success and leads to the same stop-and-start
        // sequence.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("appProFilePath", appProFilePath);
        String respon = HttpClient
          .doPostSecurity("closeNacosAuthByMigration",
                          "e-monitor-robot-e10",
                          info.getMachineInfo().getIp(), map,
                          21600000,
                          15000);

        SystemMigrationLogger.info("调用代理节点关闭鉴权返回值:" + respon);
        JSONObject jsonObject = JSON.parseObject(respon);
        if (null != jsonObject && null != jsonObject.getString("status") && "1"
          .equals(jsonObject.getString("status"))) {
          SystemMigrationLogger.info("关闭nacos的鉴权成功，开始重启nacos服务");
          boolean closeFlag = closeServer(info);
          if (closeFlag) {
            SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
            //停服成功，开启服务
            boolean flag = new ZipFolderService().startServer(info);
            if (flag) {
              SystemMigrationLogger.info("启动nacos服务成功");
            } else {
              SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
              wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理", 0);
              SystemMigrationLogger.info("关闭nacos的鉴权成功");
            }

          } else {
            SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
            wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理", 0);

          }

        } else {
          // The raw reply is logged when it is not JSON; otherwise the reply's message field is
          // logged.
          SystemMigrationLogger.info("关闭nacos的鉴权失败，原因:"
            + (null == jsonObject ? respon : jsonObject.getString("message")));
          return false;
        }

        return true;
      }
    }
    return false;

  }

  /**
   * 关闭服务
   *
   * @param info
   * @return
   */
  public boolean closeServer(ServerInfo info) {
    Map<String, Object> requestBody = new HashMap<String, Object>();
    // The stop request is identified only by the server info id.
    requestBody.put("id", info.getId());
    boolean restartRes = false;
    try {
      // Any exception from the stop call is logged and becomes false, so callers only need to
      // check the boolean.
      restartRes = ServerAction.getInstance().stopServer(requestBody);
    } catch (Exception e) {
      e.printStackTrace();
      SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
    }
    return restartRes;
  }

  /**
   * Reads a JSON map from server name to db id in SERVERNAME_DBID_MAP and writes the db id into
   * each in-use server_machine row whose server name is a key. For example, with a map {"redis":
   * 3}, each in-use redis row gets db_id 3, and rows for names that are not keys keep theirs. A
   * missing map file returns false.
   */
  private boolean serverNameDBidHandler() {
    if (!new File(ZipFolderService.SERVERNAME_DBID_MAP).exists()) {
      return false;
    }
    // A local lookup of the same bean type; it hides the static field inside this method.
    JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    try {
      String s = XcUtils.readContent2String(ZipFolderService.SERVERNAME_DBID_MAP);
      // The file is parsed with Hutool into a plain HashMap, so the db id values keep their JSON
      // types when passed to the update.
      HashMap serverNameDbidMap = JSONUtil.toBean(s, HashMap.class);
      List<ServerMachine> allInUse = ServerMachineManager.getInstance().getAllInUse();
      for (ServerMachine serverMachine : allInUse) {
        String serverName = serverMachine.getServerName();
        Object dbid = serverNameDbidMap.get(serverName);
        if (dbid == null) {
          continue;
        }
        jdbcTemplate.update("update server_machine set db_id = ? where id = ?", dbid, serverMachine.getId());
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      LogUtil.writeLog("xcMigation", "", "db_id替换异常" + XcUtils.getExceptionString(e));
      return false;
    }
  }

  /**
   * Writes MigrationService's planned distribution to the migration log as pretty JSON, and to
   * installPlanList.info in the uuid directory. An empty or null plan writes nothing.
   */
  private void savePlan() {

    // Only the uuid file is read here; there is no mapper fallback, unlike in the entry points.
    String migration_uuid = ZookeeperService
      .readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
    List<MigrationDistributeEntity> distributeEntities = MigrationService.distributeEntities;
    if(CollectionUtils.isEmpty(distributeEntities)){
      return;
    }
    LogUtil.writeLog("xcMigation", "", "计划安装任务");
    String msg = JSONUtil.toJsonPrettyStr(distributeEntities);
    LogUtil.writeLog("xcMigation", "", msg);
    String installPlanList = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "installPlanList.info";
    // An existing plan file is never overwritten, so the first saved plan is kept across retries.
    if (!new File(installPlanList).exists()) {
      try {
        XcUtils.writeContent2File(installPlanList, msg);
      } catch (IOException e) {
        showMsg("写出安装计划出错:" + e.getMessage());
        e.printStackTrace();
      }
    }

  }


  /**
   * 卸载周边服务
   *
   * @return
   */
  public boolean uninstallAround() {
    try {
      // Walks every known server but acts only on the ones typed around_server.
      List<ServerInfo> list
        = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
      if (null != list && list.size() > 0) {
        for (ServerInfo info : list) {
          String type = info.getServertype();
          if (type.equals("around_server")) {
            String machineId = info.getMachineInfo().getId();
            String installPath = info.getInstallPath();
            String shellName = "uninstall.sh";
            // For redis, a missing install path falls back to a sibling redis20100 directory, and
            // uninstall_redis.sh is used. For example, if /opt/a/redis is missing and
            // /opt/a/redis20100 exists, the command becomes "sh
            // /opt/a/redis20100/uninstall_redis.sh".
            if (info.getServerName().contains("redis")) {
              //兼容早期redis安装20100的情况
              if (!new File(installPath).exists()) {
                String str = new File(installPath).getParent()
                  + File.separator + "redis20100";
                if (new File(str).exists()) {
                  installPath = str;
                }
              }
              shellName = "uninstall_redis.sh";
            }

            String uninstallShell = "sh  " + installPath + File.separator + shellName;
            SystemMigrationLogger.info(
              "开始卸载:" + info.getMachineInfo().getIp() + "服务器上的：" + info.getInstallPath());
            // For this machine id the script runs through a local shell call; the continue below
            // skips the agent request.
            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
              SystemMigrationLogger.info("开始执行卸载脚本:" + uninstallShell);
              String shellExecuteStr = UtilShell.doLinuxShellByJava(uninstallShell, 0L, null, null);
              SystemMigrationLogger.info("执行卸载脚本返回结果:" + shellExecuteStr);
              //安装在redis20100时同时卸载redis20101
              if (installPath.contains("redis20100")) {
                String str = new File(installPath).getParent()
                  + File.separator + "redis20101";
                if (new File(str).exists()) {
                  installPath = str;
                }
                uninstallShell = "sh  " + installPath + File.separator + shellName;
                SystemMigrationLogger.info("开始执行卸载脚本:" + uninstallShell);
                shellExecuteStr = UtilShell.doLinuxShellByJava(uninstallShell, 0L, null, null);
                SystemMigrationLogger.info("执行卸载脚本返回结果:" + shellExecuteStr);
              }

              continue;
            }

            // Other machines get the command through the agent's unInstallAround endpoint; the
            // reply is only logged.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("uninstallShell", uninstallShell);
            SystemMigrationLogger.info(
              "uninstallShell:" + uninstallShell + "//" + info.getMachineInfo().getIp());
            String respon = HttpClient
              .doPostSecurity("unInstallAround",
                              "e-monitor-robot-e10",
                              info.getMachineInfo().getIp(), map,
                              21600000, 15000
              );
            SystemMigrationLogger.info("周边安装失败调用卸载逻辑返回值:" + respon);
          }

        }

      }

    } catch (Exception e) {
      // An exception stops the loop, so the remaining servers are not uninstalled, and the method
      // returns false.
      e.printStackTrace();
      SystemMigrationLogger.info("卸载周边服务抛出异常");
      return false;
    }
    // True means the loop ran through; the output of each script is only logged, not checked.
    return true;
  }

  private boolean parseRs(String resp) {
    try {
      if (resp == null) {
        return false;
      }
      // A reply counts as success only when its status equals 1. A null reply returns false, and
      // parse errors or a missing status end in the empty catch, which also gives false.
      JSONObject obj = JSON.parseObject(resp);
      if (obj.getInteger("status") == 1) {
        return true;
      }
    } catch (Exception e) {

    }
    return false;
  }

  public static boolean checkHaveMigrationTable() {
    try {
      // A count never comes back negative, so the result is true whenever the query runs, meaning
      // the table exists, and false when the query throws.
      List<Map<String, Object>> list = jdbcTemplate.queryForList(check_migration_table_sql);
      if (null == list || list.size() <= 0) {
        return false;
      }
      int totalNum = Integer.parseInt(list.get(0).get("totalNum") + "");
      if (totalNum < 0) {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Static fields are set up in source order, but this one is read only when the method runs, so
   * declaring it after its user is fine.
   */
  private static String check_migration_table_sql = " select count(1) as totalNum from server_info_migration";

  public static boolean checkHastabl(String tableName) {
    try {
      // The table name is put straight into the SQL. An existing empty table still gives true,
      // because a count of 0 is not below zero.
      List<Map<String, Object>> list = jdbcTemplate
        .queryForList("select count(1) as totalNum from " + tableName);
      if (null == list || list.size() <= 0) {
        return false;
      }
      int totalNum = Integer.parseInt(list.get(0).get("totalNum") + "");
      if (totalNum < 0) {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public static void renameMigrationTable(String migrationUuid) {
    try {
      // Moves each existing backup aside, for example machine_info_migration to
      // machine_info_migration_<uuid>, so the next bakBasicData call can create fresh backups. An
      // exception stops the loop for the remaining tables.
      for (String table : bakTableList) {
        String bakTableName = table + "_migration";
        if (checkHastabl(bakTableName)) {
          SystemMigrationLogger.info("已有该表，重命名" + bakTableName);
          String renmaeSql = "rename table " + bakTableName + " to " + bakTableName + "_"
            + migrationUuid;
          jdbcTemplate.execute(renmaeSql);
          SystemMigrationLogger.info("重命名语句执行成功:" + renmaeSql);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      SystemMigrationLogger.info("迁移打包服务renameMigrationTable抛出异常:" + e.toString());
    }
  }

  /**
   * synchronized locks only this instance, so calls through different instances are not kept
   * apart.
   */
  public synchronized void bakAndClearBasicData() {
    //备份周边表数据，然后清除表数据
    if (bakBasicData()) {
      SystemMigrationLogger.info("数据表备份成功，开始清理基础数据");
      for (String table : bakTableList) {
        String deleteSql = " delete from " + table + " where 1=1";
        try {
          // Each base-table delete has its own try, so one failing table does not stop the others.
          jdbcTemplate.execute(deleteSql);
        } catch (Exception e) {
          e.printStackTrace();
          SystemMigrationLogger.info("删除基础表语句抛出异常:" + e.toString());
        }
      }
      // The four deletes below share one try block, so an exception stops the ones after it; the
      // logged sql shows which statement failed.
      String sql = " delete from server_install where server_name = 'weaver-serverless' ";
      try {
        jdbcTemplate.execute(sql);

        sql = "delete from server_log_length where 1=1 ";
        jdbcTemplate.execute(sql);

        sql = " delete from warning_message where 1=1";
        jdbcTemplate.execute(sql);

        sql = " delete from event_info where 1=1 ";
        jdbcTemplate.execute(sql);


      } catch (Exception e) {
        e.printStackTrace();
        SystemMigrationLogger.info("删除基础表语句抛出异常:" + e.toString() + "?/sql:" + sql);

      }
    }

    // preInstall
    if (PlatformConfigHelper.isXC()) {
      // This XC-only step runs even when the backup failed. It switches preInstall from "1" to "0"
      // in the install config.
      String preInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "preInstall");
      if (StringUtils.equals(preInstall, "1")) {
        PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "preInstall", "0");
      }
      //设置新环境标记
      if (!PlatformConfigHelper.isNewDeployType()) {
        // Marks the environment as a new deploy type both in app.properties and in memory, so the
        // running process sees it without a reload.
        String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
        PropUtil.putSafeProperties(appProperties, "newDeployType", "true");
        PlatformConfigHelper.newDeployType = true;
      }
    }
  }

  public synchronized boolean bakBasicData() {
    if (bakTableList.size() > 0) {
      boolean bakFlag = true;
      for (String table : bakTableList) {
        String bakTableName = table + "_migration";
        String bakSql = "";
        // An existing backup is left untouched, so the first copy is kept until
        // renameMigrationTable moves it aside.
        if (checkHastabl(bakTableName)) {
          SystemMigrationLogger.info("已有该表，不重复命名" + bakTableName);
          continue;
        }
        // H2 needs the AS keyword in CREATE TABLE ... SELECT; other databases get the form without
        // it.
        if (JdbcTemplateUtil.DataBaseName.isH2()) {
          bakSql = "create table " + bakTableName + " AS select * from " + table;
        } else {
          bakSql = "create table " + bakTableName + " select * from " + table;
        }
        try {
          jdbcTemplate.execute(bakSql);
          SystemMigrationLogger.info("备份表" + table + "成功");
        } catch (Exception e) {
          e.printStackTrace();
          SystemMigrationLogger.info("备份基础数据出现异常:" + e.toString() + "//尝试删除表重试备份");
          // On failure the backup table is dropped and created again once; bakFlag becomes false
          // only when that retry also throws.
          String dropSql = " drop table " + bakTableName;
          try {
            jdbcTemplate.execute(dropSql);
            jdbcTemplate.execute(bakSql);
          } catch (Exception es) {
            e.printStackTrace();
            SystemMigrationLogger.info("二次尝试备份表失败:" + e.toString());
            bakFlag = false;
          }
          SystemMigrationLogger.info("重试备份表成功:" + table);
        }
      }
      SystemMigrationLogger.info("备份表动作结束");
      return bakFlag;
    }
    // An empty table list returns false, so bakAndClearBasicData then deletes nothing.
    return false;
  }


  /**
   * 继续迁移过程中的标志，防止重复请求
   */
  public static boolean migrationTotalEntryContinueLoading = false;

  /**
   * Shared by all instances; tryLock does not wait, so a second concurrent call returns at once
   * without a message.
   */
  private static Lock lock = new ReentrantLock();

  /**
   * 继续执行未完成的迁移步骤
   */
  public void migrationTotalEntryContinue() {

    // The flag rejects a repeated request with a message before the lock is even tried.
    if (migrationTotalEntryContinueLoading) {
      showMsg("正在处理，请勿重复请求");
      return;
    }

    if (lock.tryLock()) {
      migrationTotalEntryContinueLoading = true;
      try {
        // Resumes from the step flags of the result from MigrationResult.get(). Each step
        // (surrounding install, microservices, nacos config) runs again only while its flag is
        // false, in that order; the final steps always run.
        MigrationResult result = MigrationResult.get();
        String taskId = result.getTaskId();
        String migration_uuid = "";

        try {
          if (!result.getAround()) {
            // Rows of this task not yet in status 4 are set back to 0 and then reinstalled;
            // success is judged by installAroundSucc, not by what the install API returns.
            String sql =
              "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";

            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
            List<Object> server_machine = maps.stream()
              .map(m -> m.get("server_name")).collect(Collectors.toList());
            maps.stream().map(m -> m.get("id")).forEach(id -> jdbcTemplate.update(
              "update server_machine set status =0 where id = ?", id));
            showMsg("继续安装周边服务" + server_machine);
            new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
            boolean around = StartMigrationService.this.installAroundSucc(taskId);
            result.setAround(around);
            showMsg("周边服务安装结束");
          }
          if (!result.getAround()) {
            showMsg("周边服务安装失败,暂停迁移");
            return;
          }

          boolean succ = false;
          if (!result.getServer()) {
            showMsg("开始安装微服务");
            // The resume path always uses the Xc installer, whatever the platform mode.
            succ = new MigrationE10Service(wsUtil).migrationE10ServerXc(taskId);
            result.setServer(succ);
          }
          if (!result.getServer()) {
            showMsg("微服务安装失败");
            return;
          }
          migration_uuid = result.getMigrationUuid();

          //导入nacos数据
          showMsg("开始处理nacos信息");
          // As in the entry points, cluster nacos is repaired through its live data and only when
          // its port answers; standalone uses the config-center files.
          if (!NacosService.isStandAlone()) {
            if (!result.getConfig()) {
              if (isNacosAlive(taskId)) {
                NacosBakProperties.handlerNacosMessage(taskId);
                succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                result.setConfig(succ);
                NacosBakProperties.clearNacosMessage();
                showMsg("nacos信息处理完毕");
              } else {
                showMsg("nacos不在线");
              }
            }
            if (!result.getConfig()) {
              showMsg("导入基础数据失败");
              return;
            }
          } else {
            if (!result.getConfig()) {
              boolean b = NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid, "", null, null);
              result.setConfig(b);
            }
            if (!result.getConfig()) {
              showMsg("修改导入基础数据失败");
              return;
            }
            showMsg("nacos信息处理完毕");
          }

          //处理数据库间dbID
          MigrationServerMpper.updateMigrationServerMachineDbId();

          // After config succeeds: the db_id update, LevelDB handling, the nginx build restore and
          // the image step run in that order.
          new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);
          fixBuild();
          makeImages(taskId);
          showMsg("全系统迁移逻辑完成,请查看服务信息是否正常，并在页面启动服务",
                  2);
        } catch (Exception e) {
          e.printStackTrace();
          showMsg("迁移出现异常" + XcUtils.getExceptionString(e));
        } finally {
          //迁移完成后清理迁移数据
          if (!PlatformConfigHelper.isServicesTomcat()) {
            // Same cleanup rule as migrationTotalEntry, but the services-Tomcat branch depends on
            // the around flag of the result.
            if (result.isSuccess()) {
              migrationServerMpper.logicDelete();
              MigrationService.clearMemoryData();
              XcUtils.pushMicroLicense(taskId, "");
            }

          } else if (result.getAround()) {
            migrationServerMpper.logicDelete();
            MigrationService.clearMemoryData();
          }
        }
      } catch (Exception e) {
        // Catches errors from outside the inner try, such as a failure in MigrationResult.get().
        showMsg("执行异常" + XcUtils.getExceptionString(e));
      } finally {
        // Runs only in the branch where tryLock succeeded, so the unlock always matches a lock
        // held by this thread, and the flag is always cleared.
        migrationTotalEntryContinueLoading = false;
        lock.unlock();
      }
    }
  }

  private boolean fixBuild() {
    try {
      // Acts only for a containerized surrounding setup on XC outside services-Tomcat; every other
      // setup returns false without output.
      if (!EnvHelper.isAroundContainer() || !PlatformConfigHelper.isXC()
        || PlatformConfigHelper.isServicesTomcat()) {
        return false;
      }
      showMsg("开始恢复容器周边nginx的build文件");
      // The returned map is read through its installPath, machineId and ip keys.
      Map<String, Object> serverMapByName = ServerMachineManager.getInstance()
        .getByServerName("nginx");
      if (serverMapByName == null) {
        showMsg("未查询到容器周边nginx");
        return false;
      }
      String installPath = (String) serverMapByName.get("installPath");
      String machineIdByName = (String) serverMapByName.get("machineId");
      String ip = (String) serverMapByName.get("ip");
      if (StringUtils.isBlank(installPath)) {
        showMsg("容器周边nginx安装目录为空");
        return false;
      }
      //查询build文件
      File[] files = new File(InstallConstant.TRANSFER_DIR)
          .listFiles(f -> f.getName().contains("build_for_migration_only"));
      if (files == null || files.length == 0) {
        showMsg(InstallConstant.TRANSFER_DIR + "未找到build文件");
        return false;
      }
      File build = files[0];
      String zipName = build.getName();
      String remoteFilePath = installPath + "/" + zipName;

      // The file is copied into nginx's install path on its host and unzipped there with -o, so
      // existing files are overwritten without a prompt. The result of the unzip is the return
      // value.
      XcShellUtils.sendFileRemote(ip, build.getAbsolutePath(), installPath);
      XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + ";unzip -o " + zipName);
      showMsg("容器周边nginx解压build文件结果" + result.isSuccess());
      return result.isSuccess();
    } catch (Exception e) {
      LogUtil.writeLog("xcMigation", "", XcUtils.getExceptionString(e));
      showMsg("fixBuild 异常 " + e.getMessage());
      return false;
    }
  }

  private boolean makeImages(String taskId) {
    boolean succ = false;
    try {
      // Runs only when everything is containerized; otherwise it returns false without doing
      // anything.
      if (EnvHelper.isAllContainer()) {
        // The task is marked container=1 before docker installation starts.
        this.updatecontainer(taskId);
        showMsg("开始安装docker");
        succ = new InstallContainerService().installDocker(taskId);
        showMsg("安装docker结果" + succ);
      }
    } catch (Exception e) {
      showMsg("执行makeImages异常" + XcUtils.getExceptionString(e));
    }
    return succ;
  }

  public void updatecontainer(String taskId) {
    // Updates only non-deleted rows of the given task.
    String sql = "update server_install_task  set container=1  where deleted = 0 and task_id = ?";
    jdbcTemplate.update(sql, taskId);
  }

  /**
   * True when no surrounding row of this task is outside status 4. A task with no surrounding rows
   * at all also counts as successful.
   */
  private boolean installAroundSucc(String taskId) {
    String sql =
      "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
    List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
    return CollectionUtils.isEmpty(maps);
  }

  /**
   * 判断当前环境的nacos是否在线
   */
  private boolean isNacosAlive(String taskId) {
    // Joins nacos rows of this task in status 4 with their machine IPs; the first IP and port that
    // reports in use makes the method return true.
    String sql =
      "SELECT sm.server_name,sm.server_port as port,mi.ip FROM " +
      "server_machine sm inner join machine_info mi " +
      "on sm.server_type= 'around_server' "
      + "and  sm.deleted =0  and sm.server_name = 'nacos' and sm.status = 4 and sm.machine_id=mi.id "
      + "and task_id=?";
    List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
    for (Map<String, Object> map : maps) {
      String ip = (String) map.get("ip");
      // The port is parsed from its string form, so numeric types from different databases all
      // work.
      int port = Integer.parseInt(map.get("port") + "");
      boolean alive = XcUtils.isPortUsing(ip, port);
      if (alive) {
        return true;
      }
    }
    return false;
  }

  /**
   * True from the start of a run of retryMigrationTotalEntry or migrationTotalEntry until its
   * finally block.
   */
  public static boolean migrationInstallArund = false;

  /**
   * Checks the step flags in a fixed order: around, config, server, docker, then makeimage. The
   * first false flag decides the message. For example, with around true and config false, it
   * reports that the nacos config import failed. Success is reported when isSuccess is true or no
   * flag is false.
   */
  public String getMigrationStatus() {
    MigrationResult result = MigrationResult.get();
    if (!result.isSuccess()) {
      if (!result.getAround()) {
        String taskId = result.getTaskId();
        //判断失败的around列表
        String sql =
          "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";

        // Lists the surrounding services of this task that are not yet in status 4, so the message
        // names what still has to be installed.
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        List<Object> server_machine = maps.stream()
          .map(m -> m.get("server_name")).collect(Collectors.toList());
        return "继续安装周边服务" + server_machine;
      }
      if (!result.getConfig()) {
        return "nacos配置导入失败，继续导入";
      }

      if (!result.getServer()) {
        return "微服务迁移失败，继续迁移安装";
      }

      if (!result.getDocker()) {
        return "docker安装失败，继续安装";
      }

      if (!result.getMakeimage()) {
        return "镜像编译推送失败，继续编译推送";
      }
    }
    return "迁移成功";
  }

}
