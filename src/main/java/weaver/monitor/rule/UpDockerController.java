/*
 * Routes Docker-based upgrade requests by the "type" parameter to the shared UpDockerStateHandler
 * singleton, after TaskManager.beforeCheck has accepted the request. A rejected check (status 0)
 * is returned as is. Otherwise, when the handler left "step" blank and a taskId is present, the
 * response is filled in from the matching UpTask: taskId, step, targetPage and the monitor-restart
 * flag. Failures are also pushed over that task's websocket. Every response then gets toolVersion
 * and deployTye, and failure messages get a trailing tip appended once.
 */
package weaver.monitor.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.dockerup.UpDockerStateHandler;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

public class UpDockerController {
    protected Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    /**
     * One handler instance shared by all requests, so any state it holds spans every caller of
     * this controller.
     */
    private final UpDockerStateHandler handler = UpDockerStateHandler.getInstance();
    public TaskManager taskManager = TaskManager.getInstance();

    public JSONObject doMethod(HashMap<String, String> reqPar, HttpServletRequest request) {
        // trim() runs straight on the map value, so a request without a "type" entry throws
        // NullPointerException before any check.
        String action = reqPar.get("type").trim();

        JSONObject resJson = null;
        logger.info("## UpDockerController===Action: " + action);
        // A status of 0 means rejection, and the check result goes back unchanged, without the
        // taskId enrichment, version fields or appended tip below.
        JSONObject checkRes = taskManager.beforeCheck(request, action); //校验taskId
        if (checkRes.getIntValue("status") == 0) {
            return checkRes;
        }
        //2.前端请求 创建任务
        if (action.contains("_createTask")) {
            // Matching is by substring and the first matching branch wins, so a new type that
            // contains an earlier type's text would be routed to the earlier branch; keep distinct
            // fragments or order them carefully.
            resJson = handler.createTask(request);
        } else if (action.contains("_verifyReconnectUpgradeCode")) {
            //2.1 重连升级 校验升级码
            resJson = handler.verifyReconnectUpgradeCode(request);
        } else if (action.indexOf("_getImageRepositories") > -1) {
            //3.查询镜像仓库列表
            resJson = handler.getImageRepositories(request);
        } else if (action.indexOf("_setMainRepository") > -1) {
            //4.设置主仓库
            resJson = handler.setMainRepository(request);
        } else if (action.indexOf("_addImageRepository") > -1) {
            //5.新增镜像仓库
            resJson = handler.addImageRepository(request);
        } else if (action.indexOf("_startUpgrade") > -1) {
            //6.启动升级
            resJson = handler.startUpgrade(request);
        } else if (action.indexOf("_stopUpgrade") > -1) {
            //7.停止升级
            resJson = handler.stopUpgrade(request);
        } else if (action.indexOf("_uploadpackage") > -1) {
            //8.获取上传升级包信息
            resJson = handler.getUploadPackage(request);
        } else if (action.indexOf("_historypackage") > -1) {
            //9.获取历史升级包
            resJson = handler.getHistoryPackage(request);
        } else if (action.indexOf("_localpackage") > -1) {
            //10.获取本地升级包
            resJson = handler.getLocalPackage(request);
        } else if (action.indexOf("_weaverPackageUp") > -1) {
            //11.上传升级包
            resJson = handler.uploadPackage(request);
        } else if (action.indexOf("_packageUpNext") > -1) {
            //12.升级包上传后的下一步
            resJson = handler.weaverPackageUpNext(request);
        } else if (action.indexOf("_verifyCheckCode") > -1) {
            //13.校验校验码
            resJson = handler.verifyCheckCode(request);
        } else if (action.indexOf("_reChoosePackage") > -1) {
            //14.重新选择升级包
            resJson = handler.reChoosePackage(request);
        } else if (action.indexOf("_getAllServerByTaskId") > -1) {
            //15.获取任务的全部服务器
            MonitorCheckService.openMutEvent("emonitorUp_getAllServerByTaskId.json");
            // Opens the "emonitorUp_getAllServerByTaskId.json" mutual-exclusion event before the
            // server list is fetched; only the _clearUpTask and _forceClearUpTask branches below
            // close it.
            resJson = handler.getAllServerByTaskId(request);
        } else if (action.indexOf("_selectServers") > -1) {
            //16.选择服务器
            resJson = handler.selectServers(request);
        } else if (action.indexOf("_downloadFileChangeLog") > -1) {
            //17.下载本次升级文件变更日志
            resJson = handler.downloadFileChangeLog(request);
        } else if (action.indexOf("_transferPackage") > -1) {
            //传输升级包
            resJson = handler.transferPackage(request);
        } else if (action.indexOf("_checkdb") > -1) {
            //执行数据库比对
            resJson = handler.checkdb(request);
        } else if (action.indexOf("_dbBakVerify") > -1) {
            //验证数据库备份
            resJson = handler.customerVerifyDbBak(request);
        } else if (action.indexOf("_getUpgradeMessage") > -1) {
            //获取升级信息
            resJson = handler.getUpgradeMessage(request);
        } else if (action.indexOf("_autoUpgrade") > -1) {
            //执行自动化升级
            resJson = handler.autoUpgrade(request);
        } else if (action.indexOf("_continueExecute") > -1) {
            //继续执行
            resJson = handler.continueExecute(request);
        } else if (action.indexOf("_showSuccessInfo") > -1) {
            //展示升级结果
            resJson = handler.showSuccessInfo(request);
        } else if (action.indexOf("_reconnectUpgrade") > -1) {
            //重连升级
            resJson = handler.reconnectUpgrade(request);
        } else if (action.indexOf("_clearUpTask") > -1) {
            //清理升级任务
            resJson = handler.stopUpgrade(request);
            // Normal clearing stops the upgrade first and closes the event afterwards, while
            // forced clearing closes it before stopping.
            MonitorCheckService.closeMutEvent("emonitorUp_getAllServerByTaskId.json");
        } else if (action.indexOf("_forceClearUpTask") > -1) {
            //强制清理升级任务
            MonitorCheckService.closeMutEvent("emonitorUp_getAllServerByTaskId.json");
            resJson = handler.forceStopUpgrade(request);
        } else if (action.indexOf("_getDownloadVersionFileName") > -1) {
            //导出版本信息
            resJson = handler.exportVersion(request);
        } else if (action.indexOf("_fastDealInfo") > -1) {
            //快速处理信息
            resJson = handler.fastDealInfo(request);
        } else if (action.indexOf("_fastDealConfig") > -1) {
            //快速处理配置
            resJson = handler.fastDealConfig(request);
        } else {
            // An unrecognised type yields a failed result, which still gets the task enrichment
            // and the common tip below.
            resJson = UpHelper.failed("unknown type: " + action);
        }

        // Enrichment runs only when the handler did not set a step itself and a non-blank taskId
        // attribute is on the request.
        String taskId = (String) request.getAttribute("taskId");
        if (resJson != null && Util.isBlank(resJson.getString("step")) && !Util.isBlank(taskId)) {
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            resJson.put("taskId", taskId);
            if (upTask != null) {
                // Step comes from the task status key, and targetPage from a static field on
                // UpTask, so it is the same for every task.
                resJson.put("step", upTask.getStatus().getKey());
                resJson.put("targetPage", UpTask.targetPage);
                //升级监控服务是否已重启
                resJson.put("upgradeMonitorRestart", upTask.getUpgradeMonitorRestart());
            }
            // If targetPage is still blank, it falls back to the "targetPage" request attribute.
            if (Util.isBlank(resJson.getString("targetPage"))) {
                resJson.put("targetPage", Util.null2String(request.getAttribute("targetPage")));
            }

            //websocket 发送错误信息
            if (upTask != null && resJson.getIntValue("status") == 0) {
                // Only failures of a known task are broadcast; the text is prefixed with
                // "message:" and sent to the response's targetPage.
                upTask.webSocket.send(new WSMsgBody().change("升级错误信息", "message:" + resJson.getString("message")), resJson.getString("targetPage"), 10L, true);
            }
        }
        // resJson is used here without a null check, so each branch above must return an object.
        resJson.put("toolVersion", TaskManager.toolVersion);
        resJson.put("deployTye", ContainerTypeEnum.K8S.getKey());

        if (resJson.getIntValue("status") == 0) {
            //失败信息追加提示
            String message = resJson.getString("message");
            if (!resJson.containsKey("specialCommonTip")) {
                // Appends the tip only if it isn't already the suffix, e.g. "disk full" becomes
                // "disk full" + commonTip, while a message already ending in commonTip is left as
                // is; a "specialCommonTip" in the response replaces commonTip in the same rule.
                resJson.put("message", message.endsWith(TaskManager.commonTip) ? message : message + TaskManager.commonTip);
            } else {
                resJson.put("message", message.endsWith(resJson.getString("specialCommonTip")) ? message : message + resJson.getString("specialCommonTip"));
            }

        }
        return resJson;
    }

}
