package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.common.ActionType;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;

/**
 * The whole-system migration pages (sm_&lt;step&gt;.json). On the old system: the checks, the pack
 * (in the background, its progress on the websocket of the page targetPage) and picking a broken
 * pack up again. On the new system: the task, placing the packed services on machines, the checks
 * of the around services, and the run that installs everything (in the background, its progress
 * on the websocket of targetPage).
 */
public class SystemMigrationControl extends BaseControl {

	/**
	 * The one service of the pages, so its synchronized pack runs one pack at a time.
	 */
	private final MigrationService migrationService = new MigrationService();

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		if (operation.equals("sm_checkHasMigrationPack.json")) {
			try {
				migrationService.checkHasMigrationPack();
			} catch (BaseException e) {
				return failed(e.getMessage());
			}
			return successed(true);
		} else if (operation.equals("sm_envCheckMethod.json")) {
			JSONObject refused = migrationService.envCheckMethod(ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos(),
					MachineInfoManager.getInstance().getEnableMachineInfo());
			if (refused != null) {
				return failed(refused.getJSONObject("data").getString("message"));
			}
			return successed(true);
		} else if (operation.equals("sm_packMigrationZipStart.json")) {
			String targetPage = (String) requestBody.get("targetPage");
			if (targetPage == null) {
				return failed("未传入正确参数");
			}
			boolean restoreFlag = Boolean.TRUE.equals(requestBody.get("restoreFlag"));
			background("migration-pack", () -> migrationService.packMigrationZipStart(targetPage, restoreFlag));
			return successed("开始迁移打包");
		} else if (operation.equals("sm_restorePackPrcocess.json")) {
			background("migration-pack", () -> migrationService.restorePackPrcocess());
			return successed("开始接回上次进度消息");
		} else if (operation.equals("sm_checkExistMigrationTask.json")) {
			return successed(migrationService.checkExistMigrationTask());
		} else if (operation.equals("sm_clearPackMemoryData.json")) {
			MigrationService.clearPackMemoryData();
			return successed(true);
		} else if (operation.equals("sm_createInstallTaskId.json")) {
			return migrationService.createInstallTaskId();
		} else if (operation.equals("sm_checkMigrationData.json")) {
			return migrationService.checkMigrationData();
		} else if (operation.equals("sm_migrationBindMachineList.json")) {
			if (requestBody.get("taskId") == null) {
				return failed("未传入正确参数");
			}
			try {
				return successed(migrationService.migrationBindMachineList((String) requestBody.get("taskId")));
			} catch (BaseException e) {
				return failed(e.getMessage());
			}
		} else if (operation.equals("sm_migration_bind_machine_query.json")) {
			if (requestBody.get("taskId") == null || requestBody.get("serverName") == null) {
				return failed("未传入正确参数");
			}
			return migrationService.migration_bind_machine_query((String) requestBody.get("taskId"), (String) requestBody.get("serverName"));
		} else if (operation.equals("sm_migration_bind_machine.json")) {
			return InstallContainerControl.answer((JsonResponse) migrationService.migration_bind_machine(requestBody));
		} else if (operation.equals("sm_bind_machine.json")) {
			Object answer = migrationService.bind_machine(requestBody);
			if (answer instanceof JsonResponse) {
				return InstallContainerControl.answer((JsonResponse) answer);
			}
			return failed(String.valueOf(((JSONObject) answer).get("data")));
		} else if (operation.equals("sm_checkAroundMsg.json")) {
			if (requestBody.get("aroundServerList") == null) {
				return failed("未传入正确参数");
			}
			if (!MigrationService.checkAroundMsg(requestBody)) {
				return failed(MigrationService.checkAroundRest);
			}
			return successed(true);
		} else if (operation.equals("sm_aroundServerQuery.json")) {
			if (requestBody.get("taskId") == null) {
				return failed("未传入正确参数");
			}
			return migrationService.aroundServerQuery((String) requestBody.get("taskId"));
		} else if (operation.equals("sm_migrationTotalEntry.json")) {
			String taskId = (String) requestBody.get("taskId");
			String targetPage = (String) requestBody.get("targetPage");
			if (taskId == null || targetPage == null) {
				return failed("未传入正确参数");
			}
			background("system-migration", () -> new StartMigrationService(targetPage).migrationTotalEntry(taskId));
			return successed("开始全系统迁移");
		} else if (operation.equals("sm_retryMigrationTotalEntry.json")) {
			String taskId = (String) requestBody.get("taskId");
			String targetPage = (String) requestBody.get("targetPage");
			if (taskId == null || targetPage == null) {
				return failed("未传入正确参数");
			}
			background("system-migration", () -> new StartMigrationService(targetPage).retryMigrationTotalEntry(taskId));
			return successed("开始重试全系统迁移");
		} else if (operation.equals("sm_getMigrationStatus.json")) {
			return successed(new StartMigrationService((String) requestBody.get("targetPage")).getMigrationStatus());
		} else if (operation.equals("sm_checkAroundInstallSuccess.json")) {
			String taskId = (String) requestBody.get("taskId");
			String targetPage = (String) requestBody.get("targetPage");
			if (taskId == null || targetPage == null) {
				return failed("未传入正确参数");
			}
			return successed(new StartMigrationService(targetPage).checkAroundInstallSuccess(taskId));
		} else if (operation.equals("sm_uninstallAround.json")) {
			return successed(new StartMigrationService((String) requestBody.get("targetPage")).uninstallAround());
		} else if (operation.equals("sm_initE10MicroConfig.json")) {
			return successed(new MigrationE10Service().initE10MicroConfig());
		} else if (operation.equals("sm_insertServerMachine.json")) {
			return successed(new MigrationE10Service().insertServerMachine());
		}
		return null;
	}

	/**
	 * Runs a step of hours on a thread of its own; the step tells its page how it goes.
	 */
	private static void background(String name, Runnable step) {
		new Thread(step, name).start();
	}
}
