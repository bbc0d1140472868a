package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.aroundService.FileTypeDetector;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.JdkUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.TomcatUpgrader;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Middleware upgrade: uploadMiddleware.json takes an uploaded package (multipart part "file") into
 * the upgrade folder of its kind and, for a JDK or a Tomcat, starts its upgrader in the background,
 * which sends its progress to the websocket of the page targetId.
 */
public class MiddlewareUpgradeControl extends BaseControl {

	private static Logger logger = Logger.getLogger(MiddlewareUpgradeControl.class);

	/**
	 * One upgrader of each type, one upgrade at a time.
	 */
	private final Map<String, MiddlewareUpgrader> upgraders = new HashMap<>();

	public MiddlewareUpgradeControl() {
		for (MiddlewareUpgrader upgrader : new MiddlewareUpgrader[] { new JdkUpgrader(), new TomcatUpgrader() }) {
			upgraders.put(upgrader.getType(), upgrader);
		}
	}

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		if (operation.equals("uploadMiddleware.json")) {
			Part file;
			try {
				file = request.getPart("file");
			} catch (IOException | ServletException e) {
				return failed("未传入升级包");
			}
			if (file == null || StrUtil.isBlank(file.getSubmittedFileName())) {
				return failed("未传入升级包");
			}
			String fileName = FileNameUtil.getName(file.getSubmittedFileName());
			if (!FileTypeDetector.isAllowedFileType(fileName)) {
				return failed("不支持的文件类型: " + fileName);
			}
			File target = new File(ConfigPath.TEMP_DIR_PATH + FileTypeDetector.getRecommendedUploadDir(fileName), fileName);
			try (InputStream in = file.getInputStream()) {
				FileUtil.writeFromStream(in, target);
			} catch (IOException e) {
				return failed("保存升级包失败: " + e.getMessage());
			}
			String type = FileTypeDetector.detectMiddlewareType(fileName);
			MiddlewareUpgrader upgrader = upgraders.get(type);
			if (upgrader != null) {
				String targetId = request.getParameter("targetId");
				ExecutorFactory.getSingleThreadExecutor("middleware-upgrade").execute(() -> {
					try {
						upgrader.checkEnvironment();
						upgrader.upgradeMiddleware(fileName, targetId);
					} catch (RuntimeException e) {
						logger.error("middleware upgrade refused or failed", e);
						SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + e.getMessage());
					}
				});
			}
			Map<String, Object> data = new HashMap<>();
			data.put("fileName", fileName);
			data.put("type", type);
			return successed(data);
		}
		return null;
	}

}
