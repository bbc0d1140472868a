package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Moves the distributed services onto their new hosts. Master-node services are migrated locally
 * and the others through their proxy node. Then the Tomcat ports are fixed, server_machine is
 * updated and the server info is synced.
 */
public class MigrationE10Service {
	private MigrationWsUtil wsUtil = null;
	private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

	/**
	 * Each statement in this set runs once per call of migrationE10Server, after the per-service
	 * loop, and the set is then replaced by an empty one so it is not run again.
	 */
	public static Set<String> updateE10ServerMachineSet=new HashSet<String>();
	/**
	 * 迁移e10版本
	 */
	public void migrationE10Server(String taskId) {
		if (null==taskId||taskId.length()<1) {
			wsUtil.sendWsMessage("已有迁移任务,请等待上次迁移完成", 1);
			SystemMigrationLogger.info("已有迁移任务,请等待上次迁移完成");
			return ;
		}
		// This id names the folder under MIGRATION_DIR that holds the service packages, so without
		// it no package path can be built.
		String migration_uuid=ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
		if (null==migration_uuid||migration_uuid.length()<1){
			wsUtil.sendWsMessage("未读取到持久化的migration_uuid值,暂停迁移微服务", 1);
			SystemMigrationLogger.info("未读取到持久化的migration_uuid值");
			return;
		}
		boolean  robotStatus=EnvCheck.checkRobotStatus();
		if (!robotStatus){
			wsUtil.sendWsMessage("迁移检查代理节点联通性不通过,暂停迁移微服务", 1);
			SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
			return;
		}
		//主节点上的weaver-im排到最后迁移
		List<MigrationDistributeEntity> listEntity=new ArrayList<MigrationDistributeEntity>();
		MigrationDistributeEntity masterWeaverImEntity = null;
		// Keeps the list order but moves the master-node weaver-im to the end, so it is migrated
		// after every other service.
		for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
			String serverName=entity.getServerName();
			String masterNode=entity.getIsMasterNode();
			if (serverName.equals("weaver-im")&&masterNode.equals("1")){
				masterWeaverImEntity=entity;
			}else{
				listEntity.add(entity);
			}
		}
		if (null!=masterWeaverImEntity&&masterWeaverImEntity.getServerName().equals("weaver-im")){
			listEntity.add(masterWeaverImEntity);
		}

		try {
			// The shutdown port search starts here and moves up 15 for each service that reaches
			// the Tomcat step. For example, the third such service searches from 9330.
			int shutDownStart=9300;
			List<Object[]> serverMachineUpdateArgs=new ArrayList<Object[]>();
			for (MigrationDistributeEntity entity : listEntity) {
				String isMasterNode=entity.getIsMasterNode();
				SystemMigrationLogger.info("开始迁移服务:"+entity.getSourceFileName()+"//迁移目标："+entity.getIp()+"///迁移目标服务器是否是主节点:"+isMasterNode);
				boolean masterMigrationFlag=true;
				//主节点服务直接本机迁移,失败则失败，从节点服务需跨机处理迁移
				if ("1".equals(isMasterNode)){
					masterMigrationFlag=migrationServerToMasterNode(entity,migration_uuid);
					if (!masterMigrationFlag){
						wsUtil.sendWsMessage("迁移该服务失败:"+entity.getServerName(), 0);
						SystemMigrationLogger.info("迁移该服务失败:"+entity.getServerName());
						continue;
					}
				}else{
					//ip为代理节点
					String ip=entity.getIp();
					//安装路径为代理节点安装路径
					String installPath=entity.getInstallPath();
					//若为weaver-im
					boolean robotImFlag=true;
					if (entity.getServerName().equals("weaver-im")){
						// IM is unpacked one level above its old folder. For example,
						// /opt/e10/weaver-im gives /opt/e10.
						installPath= new File(entity.getLastInstallPath()).getParent();
						robotImFlag=handleRobotNodeWeaverImMsg(entity,migration_uuid,ip);
						SystemMigrationLogger.info("迁移IM提前处理im配置信息robotImFlag:"+robotImFlag);
						if (!robotImFlag){
							wsUtil.sendWsMessage("IM处理配置文件失败，停止迁移IM，请后续手动处理", 0);
							continue;
						}
					}
					//weaver-im-leveldb
					if (entity.getServerName().equals("weaver-im-leveldb")){
						if (entity.getLastInstallPath().contains("weaver-im-leveldb-install")){
							// The install path becomes the text before the leveldb folder name.
							// For example, /data/weaver-im-leveldb-install/db gives /data/.
							installPath=entity.getLastInstallPath().substring(0,entity.getLastInstallPath().indexOf("weaver-im-leveldb-install"));
						}
					}
					String lastInstallPath=entity.getLastInstallPath();
					String sourceFileName=entity.getSourceFileName();
					String sourceFileAbsPath=ZipFolderService.MIGRATION_DIR+File.separator+migration_uuid+File.separator+sourceFileName;
					if (!new File(sourceFileAbsPath).exists()){
						SystemMigrationLogger.info("所需迁移的服务压缩包不存在，本服务迁移失败:"+sourceFileAbsPath);
						continue;
					}
					//微服务压缩包传输参数拼接
					List<String> uploadList = new ArrayList<String>();
					uploadList.add(sourceFileAbsPath);
					SystemMigrationLogger.info("开始向代理节点传输迁移包："+sourceFileAbsPath+"//installPath:"+installPath);

					String resp = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList);
					boolean result=parseRs(resp);
					SystemMigrationLogger.info("传输补丁包返回值:"+result);
					if (!result){
						SystemMigrationLogger.info("传输迁移包失败："+sourceFileAbsPath);
						continue;
					}
					//传输gcc.zip包工具包
					if (entity.getServerName().equals("weaver-im")) {
						File gccLibPathFile=new File(ZipFolderService.MIGRATION_DIR+File.separator+"gcc.zip");
						if (gccLibPathFile.exists()&&gccLibPathFile.isFile()){
							SystemMigrationLogger.info("开始向代理节点传输gcc包:"+gccLibPathFile.getAbsolutePath());
							List<String> uploadList2 = new ArrayList<String>();
							uploadList2.add(ZipFolderService.MIGRATION_DIR +File.separator+"gcc.zip");
							String resp2 = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList2);
							// The gcc result is only logged, and the IM migration goes on either
							// way.
							boolean result2=parseRs(resp2);
							SystemMigrationLogger.info("传输gcc包返回值:"+result2);
						}else{
							wsUtil.sendWsMessage("gcc.zip包传输异常,请迁移完成后手动补上gcc包", 0);
							SystemMigrationLogger.info("gcc.zip包传输异常,请迁移完成后手动补上gcc包");
						}
					}

					wsUtil.sendWsMessage("传输迁移包完成，开始调用代理节点逻辑，解压和修改配置", 0);
					SystemMigrationLogger.info("传输迁移包完成，开始调用代理节点逻辑，解压和修改配置:");
					// A path without a separator would give no folder name for serverDirName, so
					// the service is skipped.
					if (null==lastInstallPath||lastInstallPath.length()<1||!lastInstallPath.contains(File.separator)){
						SystemMigrationLogger.info("获取不到之前的部署路径,基础数据整合异常,暂停该服务迁移lastInstallPath:"+lastInstallPath);
						continue;
					}
					// A trailing separator is cut so the last split element is the folder name.
					// For example, /opt/e10/order/ gives order.
					if (lastInstallPath.endsWith(File.separator)){
						lastInstallPath=lastInstallPath.substring(0,lastInstallPath.length()-1);
					}
					String[] arr=lastInstallPath.split(File.separator);
					String serverDirName=arr[arr.length-1];
					//针对weaver-im-leveldb-install需要特殊处理
					if (entity.getServerName().contains("weaver-im-leveldb")){
						serverDirName="weaver-im-leveldb-install";
					}
					//上一次老服务器IP
					String lastIp=entity.getLastIp();
					//原始命名空间
					String sourceNameSpace = EnvCheck.getManualEnvNameSpace();
					//新命名空间
					String newNameSpace = EnvCheck.getParamConfigNameSpace();
					//新jdk目录
					String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
					Map<String, Object> map=new HashMap<String,Object>();
					map.put("sourceFileName",sourceFileName);
					map.put("jdkPath",jdkPath);
					map.put("sourceNameSpace",sourceNameSpace);
					map.put("newNameSpace",newNameSpace);
					map.put("ip",ip);
					map.put("lastPort",entity.getLastPort());
					map.put("nowPort",entity.getPort());
					map.put("lastIp",lastIp);
					map.put("installPath",installPath);
					map.put("standAlone", NacosService.isStandAlone());
					map.put("lastInstallPath",lastInstallPath );
					map.put("serverDirName", serverDirName);
					/***
					 * 拼接nginx和nacos
					 */
					//nginx
					Map<String, Map<String, String>> aroundMap = getAroundInstallMsg();
					Map<String, Map<String, String>> migrationArondMap = getAroundInstallMsgMigration();
					Map<String, String> nginxMap = aroundMap.get("nginx");
					Map<String, String> nginxMigrationMap = migrationArondMap.get("nginx");
					String lastNginxUrl="";
					String nowNginxUrl="";
					// If either nginx map is missing, both URLs stay empty and are sent that way.
					try{
						String lastNginxIp=nginxMigrationMap.get("ip");
						String lastNginxPort=nginxMigrationMap.get("port");
						String nowNginxIp=nginxMap.get("ip");
						String nowNginxPort=nginxMap.get("port");
						lastNginxUrl = lastNginxIp+":"+lastNginxPort;
						nowNginxUrl = nowNginxIp+":"+nowNginxPort;
					}catch (Exception e){
						e.printStackTrace();
						SystemMigrationLogger.info("获取lastNginxUrl和nowNginxUrl抛出异常:"+e.toString());
					}
					map.put("lastNginxUrl", lastNginxUrl);
					map.put("nowNginxUrl", nowNginxUrl);

					//nacos,获取不到则为空
					if (null!=getNacosMap()){
						String lastNacosUrl=getNacosMap().get("lastNacosUrl");
						String nowNacosUrl=getNacosMap().get("nowNacosUrl");
						map.put("lastNacosUrl", lastNacosUrl);
						map.put("nowNacosUrl", nowNacosUrl);
					} else{
						map.put("lastNacosUrl", "");
						map.put("nowNacosUrl", "");
					}
					try {
						String respon = HttpClient.doPostSecurity("migrationE10MicroServer",
								"e-monitor-robot-e10", ip, map, 6 * 60 * 60 * 1000,
								15000);
						SystemMigrationLogger.info(entity.getServerName()+"调用代理节点迁移返回值:"+respon);
						JSONObject jsonObject = JSON.parseObject(respon);
						if (null!=jsonObject&&null!=jsonObject.getString("status")
								&&"1".equals(jsonObject.getString("status"))) {
							wsUtil.sendWsMessage(entity.getServerName()+"迁移成功", 0);
							//拼装更新sql;
							String machineId=entity.getMachineId();
							//更新脚本-server_machine表
							SystemMigrationLogger.info("迁移"+serverDirName+"成功，修改server_machine值");
							String updatInstallPath=entity.getInstallPath()+File.separator+serverDirName;
							if (entity.getServerName().contains("weaver-im")){
								updatInstallPath=entity.getLastInstallPath();
							}
							// Updates are collected and run after the loop, so only proxy-node
							// services that reported success get a server_machine row change.
							serverMachineUpdateArgs.add(new Object[]{updatInstallPath, entity.getTaskId(), entity.getServerName(), machineId});
						}else {
							SystemMigrationLogger.info("迁移失败-->解压，赋权，修改中间件过程某一环失败:"+sourceFileName);
						}
					}catch (Exception e){
						//若代理节点处理异常，继续下一个服务处理
						e.printStackTrace();
						continue;
					}
				}
				// Master-node services also reach this step. Names containing weaver-im, gateway
				// or serverless keep their Tomcat settings.
				if (!entity.getServerName().contains("weaver-im")&&!entity.getServerName().contains("gateway")&&!entity.getServerName().contains("serverless")){
					//修改tomcat端口
					String port=entity.getPort();
					if (null!=port&&port.length()>0){
						File lastDir=new File(entity.getLastInstallPath());
						String dirName=lastDir.getName();
						// A non-numeric port throws here, and the outer catch then stops all
						// remaining services and the database updates.
						boolean tomcatPortFlag=TomcatUtil.updateTomcatPort(entity.getMachineId(),entity.getInstallPath()+File.separator+dirName+File.separator+"conf"+File.separator+"server.xml",Integer.parseInt(port),dirName);
						SystemMigrationLogger.info(entity.getServerName()+"修改端口是否成功:"+tomcatPortFlag);
						if (!tomcatPortFlag){
							wsUtil.sendWsMessage(entity.getServerName()+"修改tomcat端口失败，请联系管理员处理", 0);
						}
					}else{
						SystemMigrationLogger.info("无法修改tomcat端口，获取到端口为空entity.getPort()："+entity.getPort());
					}
					//修改shutdown端口 9300开始每个服务累加15
					List<Integer> ports = InstallMicroService.getAvailablePorts(shutDownStart, 1, entity.getMachineId());
					if (null!=ports&&ports.size()>0){
						Integer shutdownPort = ports.get(0);
						File lastDir=new File(entity.getLastInstallPath());
						String dirName=lastDir.getName();
						SystemMigrationLogger.info("server.xml路径:"+entity.getInstallPath()+File.separator+dirName+File.separator+"conf"+File.separator+"server.xml");
						String catalina_path=entity.getInstallPath()+File.separator+dirName+File.separator+"conf"+File.separator+"server.xml";
						// For this one machine id the server.xml is edited on this host. Every
						// other machine is handled through its proxy node.
						if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equalsIgnoreCase(entity.getMachineId())){
							if (new File(catalina_path).exists()) {
								SystemMigrationLogger.info("替换"+entity.getServerName()+"对应的shutdown端口:"+NacosBakProperties.replaceShutDown(shutdownPort,catalina_path));
							}
						}else{
							Map<String,Object> paramMap=new HashMap<String, Object>();
							paramMap.put("port",shutdownPort);
							paramMap.put("catalina_path",catalina_path);

							String response=  HttpClient.doPostSecurityByIp("MIGRATION_SHUTDOWN_PORT", "e-monitor-robot-e10",
									entity.getIp(), paramMap,
									1000 * 60 * 2, 5000);
                            JSONObject jsonObject = JSON.parseObject(response);
                            SystemMigrationLogger.info("对应的shutdown端口:"+jsonObject);

						}
					}
					// The counter moves up even when no free port was found.
					shutDownStart+=15;
				}else{
					SystemMigrationLogger.info("wevaer-im，gateway不修改中间件配置");
				}
			}
			//更新server_machine表的sql
			if (!serverMachineUpdateArgs.isEmpty()){
				String update_server_machineSql=" update server_machine set status =4 ,install_path=?,enable=1 "
						+ "where task_Id=? and "
						+ "server_name=?  and machine_id=?";
				for (Object[] args : serverMachineUpdateArgs) {
					SystemMigrationLogger.info("执行脚本:" + update_server_machineSql + " 参数:" + java.util.Arrays.toString(args));
					jdbcTemplate.update(update_server_machineSql, args);
				}
			}
			if(null!=updateE10ServerMachineSet&&updateE10ServerMachineSet.size()>0){
				for (String sql : updateE10ServerMachineSet) {
					SystemMigrationLogger.info("执行脚本:" + sql);
					jdbcTemplate.execute(sql);
				}
				updateE10ServerMachineSet=new HashSet<String>();
			}

			// RPC ports are changed only in cluster mode.
			if (!NacosService.isStandAlone()){
				//修改rpc端口
				NacosBakProperties.updateRpcPortMigration(MigrationService.getMaxTomcatPort());
			}
			// A failure while copying front-end files is logged and does not stop the server info
			// sync.
			try{
				//覆盖前端文件
				handlerE10Build(migration_uuid);
			}catch (Exception e){
				e.printStackTrace();
				SystemMigrationLogger.info("覆盖前端文件抛出异常:"+e.toString());
			}
			Thread.sleep(2000);
			//同步server_info  注册节点到server_info
			List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
			if (null!=infoList&&infoList.size()>0){
				for (ServerInfo info : infoList) {
					SyncServerIdService.syncServerInfo(info);
				}
			}
			wsUtil.sendWsMessage("迁移微服务过程结束", 0);
		} catch (Exception e) {
			e.printStackTrace();
			wsUtil.sendWsMessage("迁移微服务过程抛出异常，迁移失败:"+e.toString(), 1);
			SystemMigrationLogger.info("迁移微服务过程抛出异常，迁移失败:"+e.toString());
		}
		return;
	}

}
