package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.OperatorService;

/**
 * The server pages: the server lists and details, a server's libraries, the operations on
 * servers, the system overview and the AI summaries of the servers' states.
 */
public class OperatorControl extends BaseControl {

	private static Logger logger = Logger.getLogger(OperatorControl.class);

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		try {
			if (operation.equals("getServerList.json")) {
				String type = (String) requestBody.get("type");
				if (type == null) {
					return failed("未传入正确参数");
				}
				return successed(OperatorService.getInstance().getServerList(requestBody, type,
						Boolean.TRUE.equals(requestBody.get("isServerInfo")), Boolean.TRUE.equals(requestBody.get("dashboard"))));
			} else if (operation.equals("getAllServerList.json")) {
				return successed(OperatorService.getInstance().getAllServerList(requestBody));
			} else if (operation.equals("getServerListByParm.json")) {
				String type = (String) requestBody.get("type");
				if (type == null) {
					return failed("未传入正确参数");
				}
				return successed(OperatorService.getInstance().getServerListByParm(requestBody, type));
			} else if (operation.equals("getServerDetailById.json")) {
				String serverId = (String) requestBody.get("serverId");
				if (serverId == null) {
					return failed("未传入正确参数");
				}
				return successed(OperatorService.getInstance().getServerDetailById(serverId));
			} else if (operation.equals("getServerLibrariesById.json")) {
				String serverId = (String) requestBody.get("serverId");
				if (serverId == null) {
					return failed("未传入正确参数");
				}
				return successed(OperatorService.getInstance().getServerLibrariesById(serverId));
			} else if (operation.equals("operatorService.json")) {
				Object result = OperatorService.getInstance().operatorService(requestBody);
				return result == null ? failed("未知操作:" + requestBody.get("operator")) : successed(result);
			} else if (operation.equals("stopResinRealIp.json")) {
				return successed(OperatorService.getInstance().stopResinRealIp(requestBody));
			} else if (operation.equals("customServerRealIp.json")) {
				return successed(OperatorService.getInstance().customServerRealIp(requestBody));
			} else if (operation.equals("getCurrentState.json")) {
				return successed(OperatorService.getInstance().getCurrentState());
			} else if (operation.equals("getSystemOut.json")) {
				return successed(OperatorService.getInstance().getSystemOut());
			} else if (operation.equals("serverAIResult.json")) {
				return successed(OperatorService.getInstance().serverAIResult());
			} else if (operation.equals("aroundAIResult.json")) {
				return successed(OperatorService.getInstance().aroundAIResult());
			}
		} catch (Exception e) {
			logger.error("{} failed", operation, e);
			return failed(String.valueOf(e.getMessage()));
		}
		return null;
	}

}
