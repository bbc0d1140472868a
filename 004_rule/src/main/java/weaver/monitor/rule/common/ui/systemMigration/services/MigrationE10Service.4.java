package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.json.JSONUtil;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class MigrationE10Service {

    /**
     * Looked up once when the class is initialised, so the Spring context must exist before this
     * class is first used.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    public boolean updateRegisterMode(String ip, String doInstallPath ) {
        String mode = "";
        try {
            // The mode is trimmed, so a file holding only whitespace counts as missing and nothing
            // is written.
            mode = XcUtils.readContent2String(ZipFolderService.REGISTER_MODE).trim();
            if (StringUtils.isEmpty(mode)) {
                showMsg("未获取到register_mode");
                return false;
            }
            boolean isMonitorMaster= MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip) ;
            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            // The master monitor edits its own install.conf on disk; any other ip is read and
            // written through RemoteFileUtil.
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    showMsg("未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    // Keys are turned into strings so local and remote files fill the same
                    // Map<String, Object>.
                    propMap.put(entry.getKey()+"", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if(ObjectUtils.isEmpty(propAll)){
                    showMsg("未获取到"+installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry : propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }
            // With no Other_Args the method stops before touching install.conf.
            if (ObjectUtils.isEmpty(propMap.get("Other_Args"))) {
                showMsg("未获取到Other_Args");
                return false;
            }
            boolean succ = false;
            String otherArgs = propMap.get("Other_Args").toString();
            if (ObjectUtils.isEmpty(otherArgs)) {
                showMsg("未获取到" + installConfPath);
                return false;
            }
            // Only an empty value followed by a space, or the literal "null" followed by a space,
            // is filled with the mode; any value already set is left as it is.
            otherArgs = otherArgs.replace("-Dweaver.framework.registrycenter.registermode= ", "-Dweaver.framework.registrycenter.registermode=" + mode + " ");
            otherArgs = otherArgs.replace("-Dweaver.framework.registrycenter.registermode=null ", "-Dweaver.framework.registrycenter.registermode=" + mode + " ");
            if(otherArgs.contains("-Dweaver.allinone.configcenter.address= ")){
                List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryAllByServerName("nginx");
                if(!CollectionUtils.isEmpty(mapList)){
                    Map<String, Object> objectMap = mapList.get(0);
                    String nginx_ip = (String) objectMap.get("ip");
                    String nginx_serverPort = (String) objectMap.get("server_port");
                    if(StringUtils.isNotBlank(nginx_ip) && StringUtils.isNotBlank(nginx_serverPort)) {
                        otherArgs = otherArgs.replace("-Dweaver.allinone.configcenter.address= ", "-Dweaver.allinone.configcenter.address=http://" + nginx_ip + ":" + nginx_serverPort);
                    }
                }
            }
            // The whole map is written back, so every other key read from install.conf is
            // rewritten along with Other_Args.
            propMap.put("Other_Args", otherArgs);
            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
            }
            return succ;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation","","updateRegisterMode异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * install.conf中未配置XMS/XMX时写入默认的jvm参数
     */
    public boolean addXmsXmX(String ip,String doInstallPath){
        try {
            boolean isMonitorMaster= MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip) ;
            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    showMsg("未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    propMap.put(entry.getKey()+"", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if(ObjectUtils.isEmpty(propAll)){
                    showMsg("未获取到"+installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry : propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }
            boolean succ = false;
            // putIfAbsent keeps any XMS/XMX already present, even an empty one; the defaults are
            // stored as strings.
            propMap.putIfAbsent("XMS","1024");
            propMap.putIfAbsent("XMX","2048");
            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
            }
            return succ;
        }catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation","","addXmsXmX异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * 保存安装计划到缓存文件
     */
    public void saveInstallPlan(String content,String migration_uuid) {
        if(!PlatformConfigHelper.isXC()){
            return ;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR+ File.separator + migration_uuid +File.separator +"installPlanList.info";
        //存在文件则说明已经缓存
        if(!new File(installPlanList).exists()) {
            try {
                XcUtils.writeContent2File(installPlanList, content);
            } catch (IOException e) {
                showMsg("写出安装计划出错:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public List<MigrationDistributeEntity> getInstallPlan(String taskId,String migration_uuid) {
        if(!PlatformConfigHelper.isXC()){
            return null;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR+ File.separator + migration_uuid +File.separator +"installPlanList.info";
        //存在文件则说明已经缓存
        if(new File(installPlanList).exists()) {
            try {
                String split = "---";
                // A non-numeric status makes parseInt throw NumberFormatException, which the
                // IOException handler below does not catch.
                List<String> notInstallList = ServerMachineManager.getInstance()
                        .getAll(taskId)
                        .stream()
                        .filter(s->StringUtils.equals(s.get("server_type")+"","E10_MICRO") && Integer.parseInt(s.get("status")+"") != 4)
                        .map(s->s.get("ip")+split+s.get("server_port"))
                        .collect(Collectors.toList())
                        ;
                List<MigrationDistributeEntity> migrationDistributeEntities = JSONUtil.toList(XcUtils.readContent2String(installPlanList), MigrationDistributeEntity.class);

                showMsg("从缓存文件中获取到的原始[所有]安装计划:" + migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));
                Iterator<MigrationDistributeEntity> iterator = migrationDistributeEntities.iterator();
                while(iterator.hasNext()){
                    MigrationDistributeEntity next = iterator.next();
                    String ip = next.getIp();
                    String port = next.getPort();
                    String serverName = next.getServerName();
                    // An entry stays only if its "ip---port" belongs to an E10_MICRO server whose
                    // status is not 4; weaver-im-leveldb entries always stay.
                    if(!notInstallList.contains(ip+split+port) && !"weaver-im-leveldb".equals(serverName)){
                        iterator.remove();
                    }
                }
                if(CollectionUtils.isEmpty(migrationDistributeEntities)){
                    showMsg("无法从缓存文件中获取安装计划");
                }else {
                    showMsg("从缓存文件中获取安装计划:" + migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));
                }
                // The list may be empty here; null is returned when not on XC, when the file is
                // missing, or when reading it fails.
                return migrationDistributeEntities;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            showMsg(installPlanList +"文件不存在，终止迁移！");
        }

        return null;
    }


    /**
     * 获取目标环境部署方式：‘合并’or‘标准’
     * - 先读取install.conf中的deploy，没有则进行下一步
     * - 查看安装任务中是否存在deploy为merge或micro的记录，存在：合并；否则：标准
     */
    private String getDeploy() {

        // A non-empty deploy in install.conf is returned as-is; otherwise any non-deleted task
        // with merge or micro makes the target MERGE.
        String deploy = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "deploy");
        if (StringUtils.isEmpty(deploy)) {
            JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
            List<Map<String, Object>> maps = jdbcTemplate.queryForList("select * from server_install_task where deleted = 0 and (deploy = 'merge' or deploy = 'micro')");
            if (!CollectionUtils.isEmpty(maps)) {
                return DeployEnum.MERGE.getType();
            }
            return DeployEnum.STANDALONE.getType();
        }
        return deploy;
    }


}
