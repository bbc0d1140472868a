/*
 * Runs one maintenance action per POST to the operation "acquireAllServiceAPI.json", chosen by the
 * "ID" string in the request body. The actions cover migration cleanup, IP, port and database
 * rewrites, Docker image packaging, plugin and ELK installs, license export, SSH session refresh
 * and data pushes to outside services. Each branch reads its own parameters from requestBody,
 * calls a static or newly built service, and wraps the outcome with the inherited successed/failed
 * helpers. Branches are tested in order and nearly all return at once, except
 * "changeSingleAloneIp", whose validation block can fall through to a later branch that performs
 * the change.
 */
package weaver.monitor.rule.api.Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.InstallELKService;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.services.CompareIPDiffEnv;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeCopyMigrtaionService;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeE10StandAloneService;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleMulityChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleStandAloneChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class MonitorMsgFroAPI extends BaseControl {


    private MonitorMsgServices services = new MonitorMsgServices();


    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        // Only this operation name is handled; any other operation skips every branch and gets the
        // final null.
        if ("acquireAllServiceAPI.json".equalsIgnoreCase(operation)) {


            // A null or missing ID matches none of the named branches and ends in the failedAPI
            // response further down.
            String ID = (String) requestBody.get("ID");
            if ("clearBasicTableForAllSystemMigration".equals(ID)) {
                // Clearing is refused when a migration table already exists, so the base data of
                // an environment that has already been migrated is kept; after a successful backup
                // and clear the platform has to be restarted.
                if (StartMigrationService.checkHaveMigrationTable()) {
                    return failed("查询到该环境已经是迁移过的环境，停止清理基础表数据");
                }
                StartMigrationService startMigrationService = new StartMigrationService();
                startMigrationService.bakAndClearBasicData();
                return successed("备份清理基础表数据完成，请重启运维平台");
            } else if ("queryE10DataBaseMsg".equals(ID)) {
                Map<String, String> result = EnvCheck.queryE10DbInfo();
                // A null map and an empty map are both treated as no database information found.
                if (null == result || result.size() < 1) {
                    return failed("未查询到E10数据库信息，请联系运维平台");
                }
                JSONObject resultJson = new JSONObject();
                // The map entries become the properties of one JSON object, which is logged and
                // returned as a JSON string in the response data.
                for (String key : result.keySet()) {
                    resultJson.put(key, result.get(key));
                }
                SystemMigrationLogger.info("查询E10数据库信息成功，返回结果：" + resultJson.toJSONString());
                return successed(JSON.toJSONString(resultJson));
            } else if ("changeSingleAloneIp".equals(ID)) {


                // The IP change is only allowed in a single-application, single-machine
                // environment; other layouts are rejected before any IP lookup.
                if (!SingleStandAloneChangeIpService.checkSingleStandMethod()) {
                    return failed("当前环境不是单体单机环境，不能执行此操作");
                }
                Set<String> ipSet = SingleStandAloneChangeIpService.getSourceIpByConfig();
                if (null == ipSet || ipSet.size() == 0) {
                    return failed("未获取到当前环境IP信息，请联系运维平台");
                }
                if (ipSet.size() > 1) {
                    String ips = "";
                    for (String ip : ipSet) {
                        ips += ip + " ";
                    }
                    SystemMigrationLogger.info("存在多个源环境IP，请联系运维平台" + ips);
                    return failed("存在多个源环境IP，请联系运维平台" + ips);
                }
                if (ipSet.size() == 1) {
                    // The set holds exactly one IP here, so the loop body runs once. A loopback
                    // address means there is nothing to replace. A missing targetStr gets a prompt
                    // naming the source IP. With a targetStr, control leaves this block and
                    // reaches the second "changeSingleAloneIp" branch below, which performs the
                    // change.
                    for (Iterator iterator = ipSet.iterator(); iterator.hasNext(); ) {
                        String ip = (String) iterator.next();
                        if (ip.contains("127.0.0.1")) {
                            return successed("当前环境全都是127.0.0.1，无需替换");
                        }
                        if (null == requestBody.get("targetStr")) {
                            SystemMigrationLogger.info("请输入需要把" + ip + "换成对应的目标IP地址，使用curl命令");
                            return successed("请输入需要把" + ip + "换成对应的目标IP地址，使用curl命令");
                        }
                    }
                }
            }
            if ("mulityModifyServerConfig".equals(ID)) {
                String res = SingleMulityChangeIpService.mulityModifyServerConfig();
                return successed(res);
            }
            if ("changeMulityIpMasterNodeIp".equals(ID)) {
                String res = SingleMulityChangeIpService.changeIpMasterNodeIp();
                return successed(res);
            }
            // Unlike the branch above, this skips the environment and source-IP checks and passes
            // the caller's sourceStr and targetStr straight to the replacement.
            if ("forceChangeSingleAloneIp".equals(ID)) {

                String sourceStr = (String) requestBody.get("sourceStr");
                String targetStr = (String) requestBody.get("targetStr");
                String res = SingleStandAloneChangeIpService.changeIp(sourceStr, targetStr);
                return successed(res);
            }
            if ("zxbsPush".equals(ID)) {
                boolean flag = LicenseService.handlerZxbs();
                return successed("专项标识推送完成,推送结果:" + flag);
            }
            if ("betaRollBackServerVersion".equals(ID)) {
                ToolUpgradeLogger.info("云端回滚服务版本开始---");
                String productName = (String) requestBody.get("productName");
                String roolBackVersion = (String) requestBody.get("roolBackVersion");

                // The product name and rollback version come unchecked from the body, and the
                // service's result string is returned as data.
                String res = new OutputMessageService().roolBackVersion(productName, roolBackVersion);
                return successed(res);
            }

            if ("continueMigration".equals(ID)) {
                new StartMigrationService().migrationTotalEntryContinue();
                return successed("继续迁移中，请查看迁移日志");
            }
            if ("dockerUtil".equals(ID)) {
                // Image generation runs on a background thread so the request answers "start..."
                // at once. Storing the thread in DockerUtils.dockerThread is what lets
                // "dockerUtilStop" reach it later.
                Thread dockerThread = new Thread(()->{
                    DockerUtils dockerUtils = new DockerUtils();
                    dockerUtils.doGenerateDockerImage();
                });
                dockerThread.start();
                DockerUtils.dockerThread = dockerThread;
                return successed("start...");
            }
            if ("dockerUtilStop".equals(ID)) {
                try {
                    // The loading flag is cleared before the stored thread is stopped. Any
                    // exception while stopping is logged, and "stop..." is still returned.
                    DockerUtils.dockerLoading = false;
                    DockerUtils.dockerThread.stop();
                    LogUtil.writeLog("docker","","停止打包服务线程");
                } catch (Exception e){
                    LogUtil.writeLog("docker","","停止打包服务线程"+ XcUtils.getExceptionString(e));
                }
                return successed("stop...");
            }
            if ("addelk".equals(ID)) {
                try {
                    // The install result object is returned as data; any exception is logged under
                    // "addelk" and its message is returned through failed.
                    JsonResponse addelk = new InstallELKService().addelk();
                    return successed(addelk);
                } catch (Exception e) {
                    LogUtil.writeLog("addelk","",XcUtils.getExceptionString(e));
                    return failed(e.getMessage());
                }
            }
            if ("addplugin".equals(ID)) {
                try {
                    // The three installs run in a fixed order, and their booleans are joined with
                    // spaces, e.g. "true    false   true" means the second reported false. An
                    // exception in one install skips the ones after it.
                    LibreofficeInstallHelper libreofficeInstallHelper = new LibreofficeInstallHelper();
                    boolean b1 = libreofficeInstallHelper.install();
                    GoogleChromeInstallHelper googleChromeInstallHelper = new GoogleChromeInstallHelper();
                    boolean b2 = googleChromeInstallHelper.install();
                    WkhtmltopdfInstallHelper wkhtmltopdfInstallHelper = new WkhtmltopdfInstallHelper();
                    boolean b3 = wkhtmltopdfInstallHelper.install();
                    return successed(b1 + "    " + b2+ "   " +b3);
                } catch (Exception e) {
                    LogUtil.writeLog("addplugin","",XcUtils.getExceptionString(e));
                    return failed(e.getMessage());
                }
            }

            if ("refreshssh".equals(ID)) {
                return successed(XcShellUtils.reFreshAllSession());
            }
            if ("addfilebeat".equals(ID)) {
                String ip = (String) requestBody.get("ip");
                // The machine record is looked up by the posted IP only to get the id that the
                // filebeat install needs.
                MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
                return successed(new InstallELKService().installFileBeatForOneMachine(machineInfoByIp.getId()));
            }
            if ("fixNacosProperties".equals(ID)) {
                String sourceStr = (String) requestBody.get("sourceStr");
                String targetStr = (String) requestBody.get("targetStr");
                String migrationUuid = (String) requestBody.get("migrationUuid");
                // sourceStr and targetStr must be present, but only migrationUuid is passed on to
                // the property fix.
                if (null == sourceStr || null == targetStr || null == migrationUuid) {
                    return failed("未传入正确参数");
                }
                boolean res = NacosBakProperties.fixNacosProperties(migrationUuid);
                return successed(res);
            }
            if ("exportLicenseMsgForWec".equals(ID)) {
                //导出LICENSE信息
                return new LicenseService().exportLicenseMsgForWec();
            }
            if ("migrationGetMysqlUser".equals(ID)) {
                String migrationUserMsg = NacosBakProperties.migrationGetMysqlUser();
                return successed(migrationUserMsg);
            }
            if ("replaceDBMsgByCurl".equals(ID)) {

                String sourceStr = (String) requestBody.get("sourceStr");
                String targetStr = (String) requestBody.get("targetStr");
                String res = new MigrationService().replaceDBMsgByCurl(sourceStr, targetStr);
                return successed(res);
            }
            // Reached for "changeSingleAloneIp" only when the validation block above did not
            // return, that is, in a standalone environment with exactly one non-loopback source IP
            // and a targetStr in the body.
            if ("changeSingleAloneIp".equals(ID)) {
                String targetStr = (String) requestBody.get("targetStr");
                String res = new NodeE10StandAloneService().changeSingleAloneIp(targetStr);
                return successed(res);
            }
            if ("clearCopyNodeTask".equals(ID)) {
                new NodeCopyMigrtaionService().cleanTask();
                return successed("取消完成，请刷新页面重试");
            }
            if ("migrationReplaceNacosDBMsg".equals(ID)) {
                String sourceStr = (String) requestBody.get("sourceStr");
                String targetStr = (String) requestBody.get("targetStr");
                String migrationUuid = (String) requestBody.get("migrationUuid");
                // All three values must be non-null before the database settings in the Nacos
                // backup for that migration are rewritten.
                if (null == sourceStr || null == targetStr || null == migrationUuid) {
                    return failed("未传入正确参数");
                }
                String res = NacosBakProperties.updateNacosDbMsg(migrationUuid, sourceStr, targetStr);
                return successed(res);
            }
            if ("migrationSuccessCompareIp".equals(ID)) {
                try {
                    CompareIPDiffEnv compareIPDiffEnv = new CompareIPDiffEnv();
                    String msg = compareIPDiffEnv.compareDiffEnvConfitTxt();
                    SystemMigrationLogger.info("migrationSuccessCompareIp---->msg:" + msg);
                    // There are three outcomes. A message longer than one character other than
                    // "error" lists differences and is returned as success with a request to have
                    // them confirmed. "error" means the comparison itself failed, but it is still
                    // wrapped in successed. A null, empty or one-character message counts as no
                    // difference.
                    if (null != msg && msg.length() > 1 && !"error".equals(msg)) {
                        return successed(msg + "," + "如不清楚是否有影响，请联系李明协助确认");
                    } else if (null != msg && msg.length() > 1 && "error".equals(msg)) {
                        return successed("迁移后对比迁移前环境中的IP信息动作失败，请反馈给李明排查确认");
                    } else {
                        return successed("迁移前后环境信息正常，请继续往下操作");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("迁移完成后，对比获取迁移后环境和迁移前环境中包含的IP信息抛出异常,请联系李明确认是否继续往下:" + e.toString());
                    return failed("迁移完成后，对比迁移前后环境IP信息抛出异常:" + e.toString());
                }
            }
            if ("migrationReplaceRpcport".equals(ID)) {
                String startPort = (String) requestBody.get("startPort");
                String migrationUuid = (String) requestBody.get("migrationUuid");
                try {
                    // Parsing comes before the null check, so a null or non-numeric startPort
                    // throws NumberFormatException and is reported through the catch. Values below
                    // 2000 are rejected, e.g. "1999" fails and "2000" passes. The later null check
                    // can then only catch a missing migrationUuid, which is not passed on.
                    int startPortI = Integer.parseInt(startPort);
                    if (startPortI < 2000) {
                        return failed("未传入正确参数");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("未传入正确参数:" + e.toString());
                }

                if (null == startPort || null == migrationUuid) {
                    return failed("未传入正确参数");
                }
                boolean res = NacosBakProperties.updateRpcPortMigration(Integer.parseInt(startPort));
                return successed(res);
            }
            if ("migrationReplaceShutDownport".equals(ID)) {
                String startPort = (String) requestBody.get("startPort");
                String migrationUuid = (String) requestBody.get("migrationUuid");
                try {
                    // Same validation as the RPC port branch: a null, non-numeric or below-2000
                    // startPort, or a missing migrationUuid, is rejected before the shutdown ports
                    // are rewritten from the parsed start port.
                    int startPortI = Integer.parseInt(startPort);
                    if (startPortI < 2000) {
                        return failed("未传入正确参数");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("未传入正确参数:" + e.toString());
                }

                if (null == startPort || null == migrationUuid) {
                    return failed("未传入正确参数");
                }
                boolean res = NacosBakProperties.updateShutDownPortMigration(Integer.parseInt(startPort));
                return successed(res);
            }

            // Only IDs listed in APIConstant.IDSET reach the data pushes; a null, empty or
            // unlisted ID gets failedAPI. An ID in the set that matches none of the three fixed
            // IDs below falls out to the final null.
            if (null != ID && ID.length() >= 1 && APIConstant.IDSET.contains(ID)) {

                // Docker environments never push, which is the same guard OutSideSchedule applies
                // before its scheduled run.
                if (OutputMessageService.isDockerEnv()) {
                    return failed("docker环境不做数据推送处理...");
                }
                // Each of the three fixed IDs triggers one manual run of a push that
                // OutSideSchedule also runs on its schedule. An exception is turned into a failed
                // response.
                if ("2580807dae5e4f15ba3471a1119854563".equals(ID)) {
                    try {
                        OutputMessageService.AllServerNacosMsgToDataModel();
                        return successed("调用刷新完成");
                    } catch (Exception e) {
                        return failed("请传入正确入参");
                    }
                }
                if ("1fc0807dae5e4f15ba3471a11198506a".equals(ID)) {
                    try {
                        OutputMessageService.getEcodeServiceNeedData();
                        return successed("调用刷新完成");
                    } catch (Exception e) {
                        ToolUpgradeLogger.info("云商店调用刷新失败:" + e.toString());
                        return failed("刷新失败");

                    }
                }

                if ("3fc0807dae5e4f15ba3471a111982369".equals(ID)) {
                    //合同管理
                    try {
                        OutputMessageService.ebuilderServiceData();
                        return successed("调用刷新完成");
                    } catch (Exception e) {
                        ToolUpgradeLogger.info("合同管理模块接口报错：" + e.toString());
                        return failed("刷新失败");
                    }
                }
            } else {
                return failedAPI("未传入正确参数");
            }
        }
        return null;
    }

    /**
     * This and successedAPI build the same success/message/data object, with success stored as the
     * string "true" or "false" rather than a boolean.
     */
    public static synchronized JSONObject failedAPI(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("success", "false");
        resObj.put("message", message);
        resObj.put("data", null);
        return resObj;
    }

    public static JSONObject successedAPI(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("success", "true");
        resObj.put("message", "获取成功");
        resObj.put("data", data);
        return resObj;
    }
}
