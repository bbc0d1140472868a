package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.entity.WaringSetting;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.WarnCenterService;
import weaver.monitor.rule.common.ui.vo.wc.OtherMsgPacket;

/**
 * The warn center: the warning options, their data sources and ways, the setting of the health
 * probe, and the warnings other systems push.
 */
public class WarnCenterControl extends BaseControl {

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		if (operation.equals("wc_queryAllWarnOptions.json")) {
			return successed(WarnCenterService.getInstance().queryAllWarnOptions());
		} else if (operation.equals("wc_queryWarnOptions.json")) {
			return successed(WarnCenterService.getInstance().queryWarnOptions(requestBody));
		} else if (operation.equals("wc_queryWarnOptionById.json")) {
			if (requestBody.get("id") == null) {
				return failed("未传入正确参数");
			}
			return successed(WarnCenterService.getInstance().queryWarnOptionById(String.valueOf(requestBody.get("id"))));
		} else if (operation.equals("wc_addWarnOption.json")) {
			return successed(WarnCenterService.getInstance().addWarnOption(new JSONObject(requestBody).toJavaObject(WarnOption.class)));
		} else if (operation.equals("wc_changeWarnOption.json")) {
			if (requestBody.get("id") == null) {
				return failed("未传入正确参数");
			}
			return successed(WarnCenterService.getInstance().changeWarnOption(new JSONObject(requestBody).toJavaObject(WarnOption.class)));
		} else if (operation.equals("wc_turnOnWarnOption.json")) {
			if (requestBody.get("ids") == null) {
				return failed("未传入正确参数");
			}
			return successed(WarnCenterService.getInstance().turnOnWarnOption(String.valueOf(requestBody.get("ids"))));
		} else if (operation.equals("wc_turnOffWarnOption.json")) {
			if (requestBody.get("ids") == null) {
				return failed("未传入正确参数");
			}
			return successed(WarnCenterService.getInstance().turnOffWarnOption(String.valueOf(requestBody.get("ids"))));
		} else if (operation.equals("wc_deleteWarnOption.json")) {
			if (requestBody.get("ids") == null) {
				return failed("未传入正确参数");
			}
			return successed(WarnCenterService.getInstance().deleteWarnOption(String.valueOf(requestBody.get("ids"))));
		} else if (operation.equals("wc_queryAllMonitorDataSources.json")) {
			return successed(WarnCenterService.getInstance().queryAllMonitorDataSources());
		} else if (operation.equals("wc_chooseMonitorDataSource.json")) {
			if (requestBody.get("id") == null) {
				return failed("未传入正确参数");
			}
			return successed(WarnCenterService.getInstance().chooseMonitorDataSource(String.valueOf(requestBody.get("id"))));
		} else if (operation.equals("wc_queryAllWarnWay.json")) {
			return successed(WarnCenterService.getInstance().queryAllWarnWay());
		} else if (operation.equals("wc_updateWaringSetting.json")) {
			if (requestBody.get("id") == null) {
				return failed("未传入正确参数");
			}
			return successed(WarnCenterService.getInstance().updateWaringSetting(new JSONObject(requestBody).toJavaObject(WaringSetting.class)));
		} else if (operation.equals("wc_pushOtherMsg.json")) {
			return successed(WarnCenterService.getInstance().pushOtherMsg(new JSONObject(requestBody).toJavaObject(OtherMsgPacket.class)));
		}
		return null;
	}

}
