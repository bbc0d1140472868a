package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.MongodbService;

/**
 * The MongoDB scripts of the chat service's installation.
 */
public class MongodbControl extends BaseControl {

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		if (operation.equals("initMongoScript.json")) {
			if (requestBody.get("taskId") == null) {
				return failed("未传入正确参数");
			}
			return InstallContainerControl.answer(new MongodbService().initMongoScript((String) requestBody.get("taskId")));
		}
		return null;
	}
}
