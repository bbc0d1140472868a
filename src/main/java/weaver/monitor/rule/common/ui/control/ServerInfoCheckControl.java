/*
 * Handles two POST operations. One records a processing status for a server-info check item
 * through the ServerInfoCheckService singleton. The other triggers H2 database compaction and
 * reports success or failure as text. Other operations yield null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.h2Compact.H2ShutdownCompactRule;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.ServerInfoCheckService;

public class ServerInfoCheckControl extends BaseControl {

	private static Logger logger = Logger.getLogger(ServerInfoCheckControl.class);

	@SuppressWarnings("unchecked")
	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		if (operation.equals("check_confirm_alter.json")) {
			String id = (String) requestBody.get("id");
			// processingStatus must arrive as an Integer. The cast unboxes it, so null or another
			// numeric type throws.
			int processingStatus = (int) requestBody.get("processingStatus");
			return successed(ServerInfoCheckService.getInstance().processing(id, processingStatus));
		} else if (operation.equals("test_compact_h2.json")) {
			// The boolean from compactDB picks the success or failure suffix of the message.
			return successed("收缩h2文件:" + (new H2ShutdownCompactRule().compactDB()?"成功!":"失败!"));
		}
		return null;
	}

}
