/*
 * Routes upgrade-tool requests by substring of the "type" parameter to an UpToolsHandler:
 * availability, results and closing of the database test tool, license info for AI, and listing,
 * saving, updating and deleting sharding info. An unknown type gives a failed result. Any failure
 * (status 0) has TaskManager.commonTip appended to its message unless it already ends with it.
 */
package weaver.monitor.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.UpToolsHandler;

public class UpToolsController {
    // 升级工具logger
    protected Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    /**
     * Each controller instance creates its own handler rather than fetching a shared singleton.
     */
    private final UpToolsHandler upToolsHandler = new UpToolsHandler();

    public JSONObject doMethod(HashMap<String, String> reqPar, HttpServletRequest request) {
        // A missing "type" entry makes trim() throw NullPointerException.
        String action = reqPar.get("type").trim();

        JSONObject resJson = null;
        // First substring match wins, so new types must not contain the text of an earlier branch.
        if (action.contains("_uptools_getDBTestToolsAvailable")) {//数据库测试工具是否可以使用 dbTestToolsAvailable
            resJson = upToolsHandler.getDBTestToolsAvailable(request);
        }
        else if (action.contains("_uptools_getDBTestResult")) {//获取数据库测试结果
            resJson = upToolsHandler.getDBTestResult(request);
        } else if (action.contains("_uptools_closeDBTestTools")) {//关闭数据库测试工具
            resJson = upToolsHandler.closeDBTestTools(request);
        } else if (action.contains("_uptools_getDBTestWithParams")) {//按参数执行数据库测试
            resJson = upToolsHandler.getDBTestWithParams(request);
        } else if (action.contains("_uptools_getLicenseInfo4AI")) {//AI证书信息
            resJson = upToolsHandler.getLicenseInfo4AI(request);
        } else if (action.contains("_uptools_getShardingManagerAvailable")) {
            // 分库分表工具是否可以使用
            resJson = upToolsHandler.getShardingManagerAvailable(request);
        } else if (action.contains("_uptools_getShardingInfoList")) {
            // 获取牵引表列表
            resJson = upToolsHandler.getShardingInfoList(request);
        } else if (action.contains("_uptools_deleteShardingInfo")) {
            // 删除牵引表
            resJson = upToolsHandler.deleteShardingInfo(request);
        } else if (action.contains("_uptools_saveShardingInfo")) {
            // 保存牵引表信息
            resJson = upToolsHandler.saveShardingInfo(request);
        } else if (action.contains("_uptools_updateShardingInfo")) {
            // 更新牵引表信息
            resJson = upToolsHandler.updateShardingInfo(request);
        } else if (action.contains("_uptools_closeUpShardingManagerTools")) {
            // 关闭分库分表工具
            resJson = upToolsHandler.closeUpShardingManagerTools(request);
        } else {
            // Unknown types become a failed result and still go through the tip step below.
            resJson = UpHelper.failed("unknown type: " + action);
        }
        if (resJson.getIntValue("status") == 0) {
            //失败信息追加提示
            String message = resJson.getString("message");
            // For example, "connect refused" becomes "connect refused" + commonTip, while a
            // message already ending in commonTip is returned unchanged.
            resJson.put("message", message.endsWith(TaskManager.commonTip) ? message : message + TaskManager.commonTip);
        }
        return resJson;
    }
}
