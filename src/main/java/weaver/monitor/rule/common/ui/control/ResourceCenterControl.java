/*
 * Routes resource-center POST operations, chosen by the operation name, to services for machine,
 * database and server search, server creation and batch deployment, server migration, and
 * starting, stopping or checking services. Each migration step runs one of three services. When
 * PlatformConfigHelper.isTomcat() is true, operations without the "_new" suffix go to
 * NodeCopyMigrtaionService and "_new" ones go to NodeMigrationService. Otherwise both go to
 * MigrationMicroservice. Several operations that add or remove servers call
 * ResourceCenterServiceBase.flushResourceCenter() after their service call. Most results are
 * wrapped by HttpResponse.createInstance. Some migration steps return the service result as is, or
 * a status object from successedNew/failNew. An unknown operation yields null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.CreateMachineCheck;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.CreateServerWindowsService;
import weaver.monitor.rule.common.cluster.ResourceCenterServiceBase;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.CreateDBService;
import weaver.monitor.rule.common.ui.services.MigrationMicroservice;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;
import weaver.monitor.rule.common.ui.services.SendInstallMsg;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeCopyMigrtaionService;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.vo.input.ServerConfigIptVO;

public class ResourceCenterControl extends BaseControl {

	private static Logger logger = Logger.getLogger(ResourceCenterControl.class);


	/**
	 * Builds a reply object of the form {"status":1,"data":data}. The migration clear and
	 * auto-distribute branches use it in place of an HttpResponse. As a static synchronized method
	 * it shares the class lock with failNew.
	 */
	public synchronized static JSONObject successedNew(Object data) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 1);
		resObj.put("data", data);
		return resObj;
	}

	/**
	 * Counterpart of successedNew with "status" 0. It is used only when a migration
	 * auto-distribute save returns false.
	 */
	public synchronized static JSONObject failNew(Object data) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 0);
		resObj.put("data", data);
		return resObj;
	}

	/**
	 * Operations are compared in order, and the first match returns. The suppressed warnings cover
	 * the unchecked casts of requestBody values to List<String> and Map<String, String>.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		// 资源中心初始化接口
		if ("rc_init.json".equals(operation)) {
			try {
				// Waits 500 ms before initialising. An interrupt is printed and swallowed, so the
				// init steps below still run.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Both calls run on every rc_init.json request and complete before init is invoked.
			SendInstallMsg.sendAllMsg();
			MachineInfoManager.getInstance().getLocalMachine();

			return HttpResponse.createInstance(ResourceCenterServiceBase.getInstance().init(requestBody));
		}
		// 统计服务器数量
		else if ("rc_serverCount.json".equals(operation)) {
			// A new ResourceCenterService is built per request, so this class keeps no service
			// state between calls.
			return HttpResponse.createInstance(new ResourceCenterService().serverCount(requestBody));
		}
		// 搜索机器
		else if ("rc_searchMachine.json".equals(operation)) {
			return HttpResponse.createInstance(new ResourceCenterService().searchMachine(requestBody));
		}
		// 获取机器列表
		else if ("rc_list.json".equals(operation)) {
			return HttpResponse.createInstance(new ResourceCenterService().getMahcineList(requestBody));
		}
		// 搜索数据库
		else if ("rc_searchDb.json".equals(operation)) {
			return HttpResponse.createInstance(new ResourceCenterService().searchDb(requestBody));
		}
		// 搜索服务
		else if ("rc_searchServer.json".equals(operation)) {
			return HttpResponse.createInstance(new ResourceCenterService().searchServer(requestBody));
		}
		// 上传批量部署服务器文件数据
		else if ("rc_uploadBatchServer.json".equals(operation)) {
			CreateServerService createServerService = new CreateServerService();
			// 上传前清空批量部署文件所在目录
			createServerService.clearBatchFile();
			// Receives the servlet request itself rather than requestBody.
			Object o = createServerService.uploadBatchServer(request);
			// 有返回信息时校验是否上传成功
			if (o != null) {
				// A non-null upload result must be a String, or this cast throws
				// ClassCastException.
				String result = (String)o;
				if (!"上传成功".endsWith(result)) {
					return failed(result);
				}
			}
			// A null upload result falls through and is returned as a normal response.
			return HttpResponse.createInstance(o);
		}
		// 删除待批量部署服务列表
		else if ("rc_deleteBatchServer.json".equals(operation)) {
			return HttpResponse.createInstance(new CreateServerService().deleteBatchServer(requestBody));
		}
		// 创建服务器批量部署服务
		else if ("rc_createBatchServer.json".equals(operation)) {
			return HttpResponse.createInstance(new CreateServerService().createBatchServer(requestBody));
		}
		// 批量上报
		else if ("rc_batchReportServer.json".equals(operation)) {
			CreateServerService createServerService = new CreateServerService();
			new CreateServerWindowsService();
			// The service result is cast to a String-to-String map, and the resource center is
			// flushed before the reply is built.
			Map<String,String> batchReportRs = (Map<String, String>)createServerService.batchReportServer(requestBody);
			ResourceCenterServiceBase.getInstance().flushResourceCenter();
			return HttpResponse.createInstance(batchReportRs);
		}
		// 测试批量上报
		else if ("rc_testCreateWindowsServer.json".equals(operation)) {
			List<String> ips = (List<String>)requestBody.get("ips");
			List<MachineCheckInfo> machineCheckInfos = new java.util.ArrayList<>();
			for (String ip : ips) {
				MachineCheckInfo machineCheckInfo = new MachineCheckInfo();
				machineCheckInfo.setIp(ip);
				machineCheckInfos.add(machineCheckInfo);
			}
			return HttpResponse.createInstance(new CreateServerWindowsService().windowsBatchReportServer(null, machineCheckInfos));
		}
		// 检查是否XC环境
		else if ("rc_xc.json".equals(operation)) {
			// Reports the flag as 1 or 0 rather than a boolean.
			return HttpResponse.createInstance(PlatformConfigHelper.isXC() ? 1 : 0);
		}
		// 检查当前机器操作系统
		else if ("rc_checkSystemEnv.json".equals(operation)) {
			// Every non-Windows host is reported as "Linux", including other Unix-like systems.
			return HttpResponse.createInstance(SystemUtils.IS_OS_WINDOWS ? "Windows" : "Linux");
		}
		// 创建服务
		else if ("rc_createServer.json".equals(operation)) {
			Object rs = new CreateServerService().rcCreateServer(requestBody);
			// Flushes only after rcCreateServer returns, so the reply is built after the refresh.
			ResourceCenterServiceBase.getInstance().flushResourceCenter();
			return HttpResponse.createInstance(rs);
		}
		// 是否需要预安装参数（非root用户）
		else if ("rc_checkNeedPreInstall.json".equals(operation)) {
			String account = (String)requestBody.get("account");
			String machineType = (String)requestBody.get("type");
			// True only when this host runs Linux, the requested type equals "linux" ignoring
			// case, and the account is not "root". Example: a Linux host, type "Linux" and account
			// "deploy" give true. Account "root", or a Windows host, gives false.
			return HttpResponse.createInstance(SystemUtils.IS_OS_LINUX && StringUtils.equalsIgnoreCase("linux", machineType) && !account.equals("root"));
		}
		// 创建服务（windows）
		else if ("rc_createWindowsServer.json".equals(operation)) {
			// Unlike rc_createServer, this branch does not flush. The flush happens in
			// rc_checkRobotRegistered below.
			return HttpResponse.createInstance(new CreateServerWindowsService().rcCreateServer(requestBody));
		}
		// 检查执行机是否注册
		else if ("rc_checkRobotRegistered.json".equals(operation)) {
			Object object = new CreateServerWindowsService().checkRobotRegistered(requestBody);
			ResourceCenterServiceBase.getInstance().flushResourceCenter();
			return HttpResponse.createInstance(object);
		}
		// 安装服务前校验
		else if ("rc_createServerCheck.json".equals(operation)) {
			Object object = new CreateMachineCheck().CreateSingleMachineCheck(requestBody);
			return HttpResponse.createInstance(object);
		}


		// 创建数据库
		else if ("rc_createDb.json".equals(operation)) {
			return HttpResponse.createInstance(new CreateDBService().rcCreateDB(requestBody));
		}
		// 迁移服务器文件上传
		else if ("rc_migrationServer.json".equals(operation)) {

			List<String> files=new ArrayList<>();
			files.add("/usr/weaver/monitor3.zip");
			String resp= HttpClient.postUpdateSecurity(SystemSetting.getProperty("rc.migration.server.ip", "127.0.0.1"),false,"/usr/111",files);
			System.out.println(resp);
			return resp;

		}
		// 微服务迁移
		else if ("rc_migrationMicroServer.json".equals(operation)) {
			// Goes through BaseControl.finished rather than HttpResponse.createInstance.
			return finished(new MigrationMicroservice().handle(requestBody));
		}

		//迁移创建任务
		else if ("rc_migrationCreateTask.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				// On Tomcat the non-"_new" operations use NodeCopyMigrtaionService. The "_new"
				// twins below use NodeMigrationService.
				return new NodeCopyMigrtaionService().migrationCreateTask(requestBody);
			}else {
				return new MigrationMicroservice().migrationCreateTask(requestBody);
			}
		}
		//迁移创建任务--节点迁移
		else if ("rc_migrationCreateTask_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().migrationCreateTask(requestBody);
			}else {
				return new MigrationMicroservice().migrationCreateTask(requestBody);
			}
		}
		//迁移--清除当前节点迁移任务
		else if ("rc_migration_clearTask_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				// Both branches return the same message. Only the microservice variant receives
				// requestBody.
				new NodeMigrationService().cleanTask();
				return successedNew("节点迁移任务关闭");
			}else {
				new MigrationMicroservice().clearMigrationTask(requestBody);
				return successedNew("节点迁移任务关闭");
			}
		}
		//迁移--获取所有的服务
		else if ("rc_migrationgetAllServices_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().getAllServiceObj(requestBody);
			}else {
				return new MigrationMicroservice().getAllServiceObj(requestBody);
			}
		}
		//迁移--获取所有的服务
		else if ("rc_migrationgetAllServices.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeCopyMigrtaionService().getAllServiceObj(requestBody);
			}else {
				return new MigrationMicroservice().getAllServiceObj(requestBody);
			}
		}

		//迁移--保存当前机器选择结果
		else if ("rc_migrationNodeNext.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeCopyMigrtaionService().saveMigrationSourceObj(requestBody);
			}else {
				return new MigrationMicroservice().saveMigrationSourceObj(requestBody);
			}
		}
		//迁移--保存当前机器选择结果
		else if ("rc_migrationNodeNext_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().saveMigrationSourceObj(requestBody);
			}else {
				return new MigrationMicroservice().saveMigrationSourceObj(requestBody);
			}
		}
		//修改服务端口
		else if ("rc_migrationModifyConfigByPage.json".equals(operation)) {
			// All three values are read as Strings. A non-String value makes the cast throw.
			String id = (String) requestBody.get("id");
			String port = (String) requestBody.get("serverPort");
			String taskId = (String) requestBody.get("taskId");
			if(null==id||id.length()<1||null==port||port.length()<1||null==taskId||taskId.length()<1){
				// A missing or empty id, serverPort or taskId is answered with false without
				// calling any service.
				return  HttpResponse.createInstance(false);
			}else{
				//根据当前节点类型决定迁移方法
				if(PlatformConfigHelper.isTomcat()){
					// The copyFlag fields are static, so they reflect whichever node copy or node
					// migration process is active on this JVM.
					SystemMigrationLogger.info("是否有节点复制进程:"+ NodeCopyMigrtaionService.copyFlag+"//是否有节点迁移进程:"+ NodeMigrationService.copyFlag);
					// The node-copy flag is checked first. If both flags are true,
					// NodeCopyMigrtaionService handles the port change.
					if(NodeCopyMigrtaionService.copyFlag){
						boolean b = new NodeCopyMigrtaionService().modifyPort(id, port,taskId);
						if ((b)) {
							return HttpResponse.createInstance(true);
						} else {
							return HttpResponse.createInstance(false);
						}
					}else if(NodeMigrationService.copyFlag){
						boolean b = new NodeMigrationService().modifyPort(id, port,taskId);
						if ((b)) {
							return HttpResponse.createInstance(true);
						} else {
							return HttpResponse.createInstance(false);
						}
					}else{
						// On Tomcat with neither flag set, the port change falls back to
						// MigrationMicroservice.
						boolean b = new MigrationMicroservice().modifyPort(id, port,taskId);
						if ((b)) {
							return HttpResponse.createInstance(true);
						} else {
							return HttpResponse.createInstance(false);
						}
					}
				}else {
					boolean b = new MigrationMicroservice().modifyPort(id, port,taskId);
					if ((b)) {
						return HttpResponse.createInstance(true);
					} else {
						return HttpResponse.createInstance(false);
					}
				}
			}
		}

		//迁移--获取绑定机器列表
		else if ("rc_migration_bind_machine_list.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeCopyMigrtaionService().getAllBindListObj(requestBody);
			}else {
				return new MigrationMicroservice().getAllBindListObj(requestBody);
			}
		}
		//迁移--获取绑定机器列表
		else if ("rc_migration_bind_machine_list_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().getAllBindListObj(requestBody);
			}else {
				return new MigrationMicroservice().getAllBindListObj(requestBody);
			}
		}
		//迁移--保存目标服务器的安装信息
		else if ("rc_migration_saveInstallPath.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeCopyMigrtaionService().saveTargetInstallPath(requestBody);
			}else {
				return new MigrationMicroservice().saveTargetInstallPath(requestBody);
			}
		}
		//迁移--保存目标服务器的安装信息
		else if ("rc_migration_saveInstallPath_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().saveTargetInstallPath(requestBody);
			}else {
				return new MigrationMicroservice().saveTargetInstallPath(requestBody);
			}
		}

		//迁移--分配机器
		else if ("rc_migration_distributeMachine.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeCopyMigrtaionService().distributeMachine(requestBody);
			}else {
				return new MigrationMicroservice().distributeMachine(requestBody);
			}
		}
		//迁移--分配机器
		else if ("rc_migration_distributeMachine_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().distributeMachine(requestBody);
			}else {
				return new MigrationMicroservice().distributeMachine(requestBody);
			}
		}
		//迁移--清除当前任务
		else if ("rc_migration_clearTask.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				new NodeCopyMigrtaionService().cleanTask();
				// Unlike rc_migration_clearTask_new.json, the Tomcat and non-Tomcat branches
				// return different messages here.
				return successedNew("节点复制关闭");
			}else {
				new MigrationMicroservice().clearMigrationTask(requestBody);
				return successedNew("服务复制关闭");
			}
		}

		//迁移--自动分配
		else if ("rc_migration_autoDistribute_next.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				// Maps the boolean save result to successedNew or failNew, giving status 1 or 0.
				boolean flag=new NodeCopyMigrtaionService().saveAutoDistribute(requestBody);
				if (flag){
					return successedNew("成功");
				}else{
					return failNew("操作异常,请检查是否分配");
				}
			}else {
				boolean nextSaveFlag = new MigrationMicroservice().saveAutoDistribute(requestBody);
				if (nextSaveFlag){
					return successedNew("成功");
				}else{
					return failNew("操作异常,请检查是否分配");
				}
			}
		}
		//迁移--自动分配
		else if ("rc_migration_autoDistribute_next_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				boolean flag=new NodeMigrationService().saveAutoDistribute(requestBody);
				if (flag){
					return successedNew("成功");
				}else{
					return failNew("操作异常,请检查是否分配");
				}
			}else {
				boolean nextSaveFlag = new MigrationMicroservice().saveAutoDistribute(requestBody);
				if (nextSaveFlag){
					return successedNew("成功");
				}else{
					return failNew("操作异常,请检查是否分配");
				}
			}
		}


		//获取服务节点
		else if ("getServerNode.json".equals(operation)) {
			// Returns the service result unwrapped.
			return new MigrationMicroservice().getServerNode();
		}

		//批量修改配置
		else if ("batchConfigAdd.json".equals(operation)) {
			// Round-trips the body through a JSON string so fastjson binds keys matching
			// ServerConfigIptVO property names.
			String jsonString = JSONObject.toJSONString(requestBody);
			ServerConfigIptVO serverConfigIptVO = JSONObject.parseObject(jsonString, ServerConfigIptVO.class);
			return HttpResponse.createInstance(new MigrationMicroservice().batchConfigUpdate(serverConfigIptVO));
		}

		//迁移--迁移前的环境信息检查
		else if ("rc_migration_envCheck.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeCopyMigrtaionService().checkEnvMethod(requestBody);
			}else {
				return new MigrationMicroservice().checkEnvMethod(requestBody);
			}
		}
		//迁移--迁移前的环境信息检查
		else if ("rc_migration_envCheck_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().checkEnvMethod(requestBody);
			}else {
				return new MigrationMicroservice().checkEnvMethod(requestBody);
			}
		}

		//迁移--启动迁移任务
		else if ("rc_migration_start.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				// Unlike most other migration steps, the start result is wrapped in HttpResponse.
				return HttpResponse.createInstance(new NodeCopyMigrtaionService().migrationStart(requestBody));
			}else {
				return HttpResponse.createInstance(new MigrationMicroservice().migrationStart(requestBody));
			}
		}
		//迁移--启动迁移任务
		else if ("rc_migration_start_new.json".equals(operation)) {
			//根据当前节点类型决定迁移方法
			if(PlatformConfigHelper.isTomcat()){
				return HttpResponse.createInstance(new NodeMigrationService().migrationStart(requestBody));
			}else {
				// Non-Tomcat "_new" start calls migrationStartNew. This is the only "_new" branch
				// that uses a different microservice method from its non-"_new" twin.
				return HttpResponse.createInstance(new MigrationMicroservice().migrationStartNew(requestBody));
			}
		}
		// 注销机器
		else if ("rc_logoutServer.json".equals(operation)) {
			Object rs = new CreateServerService().rcLogoutServer(requestBody);
			// Flushes after the logout so the resource center is refreshed before replying.
			ResourceCenterServiceBase.getInstance().flushResourceCenter();
			return HttpResponse.createInstance(rs);
		}
		// 启动服务
		else if ("rc_startApp.json".equals(operation)) {
			// Copies the single serverId under the "serverIds" key that batchStartserver reads.
			// rc_stopApp does no such copy, so its caller must send "serverIds".
			requestBody.put("serverIds", requestBody.get("serverId"));
			return HttpResponse.createInstance(ServerAction.getInstance().batchStartserver(requestBody));
		}
		// 停止服务
		else if ("rc_stopApp.json".equals(operation)) {
			return HttpResponse.createInstance(ServerAction.getInstance().batchStopserver(requestBody));
		}
		// 检查服务状态
		else if ("rc_checkAppStatus.json".equals(operation)) {
			String serverIds = (String)requestBody.get("serverIds");
			String targetPage = (String)requestBody.get("targetPage");
			// "serverIds" is a comma-separated list. For example, "s1,s2" becomes ["s1","s2"]. A
			// missing value throws here.
			String[] servers = serverIds.split(",");
			ServerAction.getInstance().batchCheckServerStatus(targetPage, servers);
			// The status-check result is discarded, and a fixed message is returned once
			// batchCheckServerStatus returns.
			return HttpResponse.createInstance("检查服务状态完成");
		}
		// Unknown operations produce null.
		return null;
	}

}
