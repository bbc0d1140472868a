/*
 * Routes secondary-development (secondev) POST operations to file monitoring start/stop, file
 * sync, restart, push, backup-directory cleanup and config read/update/delete. Most work is
 * delegated to static helpers in SecondevService, SecondevFileMonitorService and SecondevUtil.
 * Replies differ by operation: a SecondevResult, a JSON object with "status" and "msg", or a plain
 * Boolean true. An unknown operation yields null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileMonitorService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevService;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevResult;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;
import weaver.monitor.util.ContainerUtil;

public class SecondevMonitorControl extends BaseControl {

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

		// 开始结束二开文件监听处理接口
		if ("switchSecondFileMonitor.json".equals(operation)) {
			// A missing "type" becomes the string "null", which matches neither "start" nor "stop"
			// and reaches the fail reply below.
			String type = String.valueOf(requestBody.get("type"));
			if (type == null || type.length() <= 0) {
				return SecondevResult.fail("参数异常");
			}
			if ("start".equals(type)) {
				// Start goes through a static method. Stop uses an instance and receives the
				// request body.
				return SecondevFileMonitorService.secondevFileMonitor();
			} else if ("stop".equals(type)) {
				return new SecondevFileMonitorService().stopFunctionAPI(requestBody);
			}
			return SecondevResult.fail("参数异常");

			// 二开文件同步接口
		} else if ("secondenSyncFile.json".equals(operation)) {
			new SecondevService().syncFile();
			return SecondevResult.success("success");

			// 二开中心重启接口
		} else if ("restartSecondev.json".equals(operation)) {
			// Missing "name" or "ip" values arrive at the service as the string "null".
			String name = String.valueOf(requestBody.get("name"));
			String ip = String.valueOf(requestBody.get("ip"));
			new SecondevService();
			SecondevService.beforeRestartSecondv(name, ip);
			return SecondevResult.success("success");

			// 二开测试接口
		} else if ("secondevTest.json".equals(operation)) {
			return new SecondevFileMonitorService().secondevTest();

			// 二开中心下发接口
		} else if ("pushSecondev.json".equals(operation)) {
			String type = String.valueOf(requestBody.get("type"));
			JSONObject result = new JSONObject();
			// Success is set before the push runs. Only an exception escaping pushSecondevService
			// changes the outcome.
			result.put("status", true);
			result.put("msg", "success");
			SecondevService.pushSecondevService(type);
			return result;

			// 清除二开文件监听存放包目录接口
		} else if ("clearSecBackDir.json".equals(operation)) {
			JSONObject result = new JSONObject();
			result.put("status", true);
			result.put("msg", "success");
			SecondevUtil.backDirClean();
			return result;

		} else if ("secondevConfig.json".equals(operation)) {
			// 获取二开配置
			JSONObject result = new JSONObject();
			result.put("status", true);
			result.put("msg", "success");
			// Carries the configuration returned by SecondevUtil under "data".
			result.put("data", SecondevUtil.secondedConfig());
			return result;
		} else if ("deleteConfig.json".equals(operation)) {
			// 删除二开配置
			JSONObject result = new JSONObject();
			result.put("status", true);
			result.put("msg", "success");
			SecondevUtil.deleteConfig();
			return result;
		} else if ("delConfigByKey.json".equals(operation)) {
			// 根据key删除二开配置
			String type = String.valueOf(requestBody.get("type"));
			JSONObject result = new JSONObject();
			result.put("status", true);
			result.put("msg", "success");
			SecondevUtil.deleteConfigByKey(type);
			return result;
		} else if ("checkConDep.json".equals(operation)) {
			// 检查是否容器部署
			boolean containerDeploy = ContainerUtil.isContainerDeploy();
			JSONObject result = new JSONObject();
			result.put("status", true);
			// "msg" holds the boolean container-deploy flag rather than text.
			result.put("msg", containerDeploy);
			return result;
		} else if ("updateConfig.json".equals(operation)) {
			// 根据key修改二开配置
			String type = String.valueOf(requestBody.get("type"));
			String types = String.valueOf(requestBody.get("types"));
			// Sets the config entry named by "type" to the value of "types".
			SecondevUtil.setValueByKey(type, types);
			// Returns Boolean true rather than a JSON object.
			return true;
		} else if ("xmlCoverCheck.json".equals(operation)) {
			// xml文件覆盖检查
			SecondevFileMonitorService.xmlCoverCheck();
			return true;
		} else if ("beforeRestartCheck.json".equals(operation)) {
			// 重启前检查
			String name = String.valueOf(requestBody.get("name"));
			String ip = String.valueOf(requestBody.get("ip"));
			new SecondevService().beforeRestartCheck(name, ip);
			// The reply is true whenever beforeRestartCheck returns without throwing.
			return true;
		}
		return null;
	}
}
