package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.InstallContainerService;

/**
 * The container installation: the image registry, the service images, and the services around
 * the system in containers.
 */
public class InstallContainerControl extends BaseControl {

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		if (operation.equals("setHarborInfo.json")) {
			if (requestBody.get("host") == null || requestBody.get("projectName") == null || requestBody.get("taskId") == null) {
				return failed("未传入正确参数");
			}
			return answer(new InstallContainerService().setHarborInfo((String) requestBody.get("host"), (String) requestBody.get("user"),
					(String) requestBody.get("password"), (String) requestBody.get("projectName"), (String) requestBody.get("taskId")));
		} else if (operation.equals("getHarborInfo.json")) {
			return answer(new InstallContainerService().getHarbofInfo());
		} else if (operation.equals("makingImages.json")) {
			if (requestBody.get("taskId") == null) {
				return failed("未传入正确参数");
			}
			return answer(new InstallContainerService().makingImages((String) requestBody.get("taskId")));
		}
		return null;
	}

	/**
	 * A step's answer: its data, or its reason as a failure; a step with nothing to do (null)
	 * succeeds without data.
	 */
	static Object answer(JsonResponse jsonResponse) {
		if (jsonResponse == null) {
			return successed(null);
		}
		return jsonResponse.isSuccess() ? successed(jsonResponse.getData()) : failed(String.valueOf(jsonResponse.getData()));
	}
}
