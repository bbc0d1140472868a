package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.NginxConfigSynchronizer;

/**
 * The front end's nginx: syncNginxConfig.json merges the location blocks of nginxConfigContent
 * into the config of each registered nginx and restarts it.
 */
public class NginxConfigControl extends BaseControl {

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		if (operation.equals("syncNginxConfig.json")) {
			try {
				NginxConfigSynchronizer.syncNginxConfig((String) requestBody.get("nginxConfigContent"));
			} catch (RuntimeException e) {
				return failed(e.getMessage());
			}
			return successed("同步成功");
		}
		return null;
	}

}
