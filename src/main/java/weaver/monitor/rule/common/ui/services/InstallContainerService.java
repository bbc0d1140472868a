/*
 * Drives the container-image phase of an install task. It saves image registry details into the
 * docker config setting and logs the master machine into that registry with shell commands. It
 * then loads base images and builds images for the task's E10_MICRO servers, plus e10-front when
 * nginx is installed, or hands the build to DockerUtils on the isXC platform. Steps are gated by
 * checkSkip and recorded with updateSuccessStep, so a finished step is skipped on a rerun. A null
 * return means nothing was needed, failed(...) reports an error, and successed(...) reports
 * completion. Other helpers tag, push and remove images, rename monitor image archives by version,
 * and delete startup scripts before images are built.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;
import cn.hutool.setting.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.ZipUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.XcShellUtils;

public class InstallContainerService extends InstallBaseService{

    /**
     * 设置镜像仓库
     * @param host: 地址
     * @param user: 用户
     * @param password: 密码
     * @param projectName: 项目名
     * @param taskId:
     * @return : JsonResponse
     */
    public JsonResponse setHarborInfo(String host, String user, String password, String projectName, String taskId) {
        // The task is flagged as a container install before any check, so the flag stays set even
        // if the login or the config update below fails.
        InstallConfigUtil.updateConfig(taskId, "isContainer", "1");
        ServerInstallTaskManager.getInstance().updateContainerTask(taskId);
        //登录harbor
        if(!loginHarbor(host, user, password, taskId)){
            return failed("镜像仓库信息登录失败");
        }
        boolean succ = DockerUtils.updateDockerConfig(host, projectName, user, password);
        if(!succ){
            return failed("信创镜像仓库信息更新失败");
        }
        String repostitory = (host.replace("https://","")
                .replace("http://","") + "/" + projectName).replace("//","/");
        // The setting file is reloaded, these four keys are overwritten and the file is stored
        // back. getHarbofInfo and the one-argument loginHarbor read the same keys.
        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        dockerConfigSetting.set("imageRepository", repostitory);
        dockerConfigSetting.set("imageName", projectName);
        dockerConfigSetting.set("user", user);
        dockerConfigSetting.set("password", password);
        dockerConfigSetting.store(ConfigPath.DOCKER_CONFIG_PATH);
        return successed("保存镜像仓库信息成功");
    }

    /**
     * 获取harbor仓库信息
     * @return : JsonResponse
     */
    public JsonResponse getHarbofInfo() {
        // "host" is filled from imageRepository, so it returns the host/project path built by
        // setHarborInfo rather than the host as it was entered.
        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        Map<String, Object> map = new HashMap<>();
        map.put("host", dockerConfigSetting.get("imageRepository"));
        map.put("user", dockerConfigSetting.get("user"));
        map.put("password", dockerConfigSetting.get("password"));
        map.put("projectName", dockerConfigSetting.get("imageName"));
        return successed(map);
    }

    /**
     * Logs in with the values saved by setHarborInfo, using the stored host/project path as the
     * login target.
     */
    public boolean loginHarbor(String taskId){
        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        String host = dockerConfigSetting.get("imageRepository");
        String user = dockerConfigSetting.get("user");
        String password = dockerConfigSetting.get("password");
        return loginHarbor(getMasterMachineId(), host, user, password, taskId);
    }
    public boolean loginHarbor(String host, String user, String password, String taskId){
        return loginHarbor(getMasterMachineId(), host, user, password, taskId);
    }

    /**
     * Docker is installed first so the docker command exists on the machine. Neither the install
     * result nor the login output is checked, and this method returns true in every case.
     */
    public boolean loginHarbor(String machineId, String host, String user, String password, String taskId){
        //安装docker
        installDocker(taskId);
        String str = "docker login " + shellQuote(host) + " -u " + shellQuote(user) + " -p " + shellQuote(password);
        exShellByStrings(machineId, machineId, "", str, "", "");
        //登录结果暂不判断，直接返回成功
        return true;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so ab'c becomes 'ab'\''c'. A null value becomes the text null through
     * String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     *
     * @param taskId 启动任务ID
     * @return
     */
    public JsonResponse makingImages(String taskId) {
        //是否执行容器化安装
        if(!ServiceUtil.isContainer(taskId)){
            writeLog("不是容器化部署，无需制作镜像");
            // Null signals that no image is needed, which is distinct from the failed(...)
            // response used for errors.
            return null;
        }
        // The "makingImages" skip key is shared with makeXcImages, so a success recorded by either
        // path skips both.
        if(checkSkip("makingImages", taskId)){
            return null;
        }
        // The isXC path delegates entirely and skips the server lookup and the base image load
        // below.
        if(PlatformConfigHelper.isXC()){
            return makeXcImages(taskId);
        }
        List<Map<String,Object>> mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "E10_MICRO");
        if(ObjectUtils.isEmpty(mapList)){
            writeLog("taskId=" + taskId + ",没有查到安装的应用服务");
            return failed("未查到安装的应用服务");
        }
        // e10-front rows come from the around_server type and are added only when nginx is
        // installed.
        boolean serverHadInstall = isServerHadInstall("nginx");
        if(serverHadInstall){
            List<Map<String, Object>> frontList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "around_server", "e10-front");
            if(ObjectUtils.isNotEmpty(frontList)){
                mapList.addAll(frontList);
            }
        }
        writeLog("开始制作镜像");
        // Order inside the try block: delete the startup scripts, log in, load the base images,
        // then build. An exception at any of these steps returns failed before the step is
        // recorded.
        try {
            //删除启动脚本
            deleteStartShell();
            //登录harbor
            loginHarbor(taskId);
            if(!loadBaseImages(taskId)){
                return failed("基础镜像加载失败");
            }
            // The "id" of each server row is cast to String and passed to ContainerUtil.
            List<String> serverIds = new ArrayList<>();
            for (Map<String,Object> map : mapList){
                String id = (String)map.get("id");
                serverIds.add(id);
            }
            ContainerUtil.makingImages(serverIds);
        } catch (Exception e) {
            writeErrorLog("制作镜像发生异常，原因：", e);
            return failed("制作镜像失败");
        }
        updateSuccessStep("makingImages", taskId);
        writeLog("镜像制作完成");
        return successed("");
    }

    /**
     * Repeats the container and skip checks because it can also be called directly, not only
     * through makingImages.
     */
    public JsonResponse makeXcImages(String taskId) {
        //是否执行容器化安装
        if(!ServiceUtil.isContainer(taskId)){
            writeLog("不是容器化部署，无需制作镜像");
            return null;
        }
        if(checkSkip("makingImages", taskId)){
            return null;
        }
        writeLog("xc开始制作镜像");
        try {
            loginHarbor(taskId);
            boolean succ = new DockerUtils().doGenerateDockerImage();
            writeLog("xc制作镜像结果" + succ);
            if(!succ){
                return failed("制作镜像过程中失败");
            }
        } catch (Exception e) {
            writeErrorLog("制作镜像发生异常，原因：", e);
            return failed("制作镜像发生异常失败");
        }
        updateSuccessStep("makingImages", taskId);
        writeLog("镜像制作完成");
        return successed("");
    }

    /**
     * Targets the machine registered for this node's local intranet IP, not a machineId supplied
     * by the caller.
     */
    public boolean installDocker(String taskId){
        InstallIdeService installIdeService = new InstallIdeService();
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        return installIdeService.installDocker(taskId,machineInfoByIp.getId(), ip);
    }

    /**
     * Uses its own skip key, so if makingImages is rerun after the base images already loaded,
     * they are not loaded again. A missing base directory returns false, and makingImages turns
     * that into a failed response.
     */
    public boolean loadBaseImages(String taskId){
        if(checkSkip("loadBaseImages", taskId)){
            return true;
        }
        String imagePath = InstallConstant.PACKAGE_PATH + "images" + File.separator + "base";
        String dockerFilePath = InstallConstant.PACKAGE_PATH + "dockerfile";
        File file = new File(imagePath);
        if(!file.exists()){
            writeLog("基础镜像目录不存在");
            return false;
        }
        try {
            ContainerUtil.loadBaseImage(imagePath, dockerFilePath);
        } catch (Exception e) {
            writeErrorLog("基础镜像加载失败，原因：", e);
            return false;
        }
        writeLog("基础镜像加载完成");
        updateSuccessStep("loadBaseImages", taskId);
        return true;
    }

    /**
     * The tag names are placed in the command unquoted. On isXC the command runs through
     * XcShellUtils and its output is logged; otherwise it runs through exShellByStrings with no
     * output logged.
     */
    public void tagImage(String oldTag, String newTag, String machineId){
        new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        String tag = "docker tag " + oldTag + " " + newTag;
        writeLog("docker_install", "", "执行tag命令：" + tag);
        if(PlatformConfigHelper.isXC()){
            String s = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, tag);
            writeLog("docker_install", "", "tag执行完成，结果：" + s);
        }else {
            exShellByStrings(machineId, machineId, "", tag, "", "");
            writeLog("docker_install", "", "tag执行完成");
        }
    }

    /**
     * Uses the same isXC dispatch as tagImage; only the isXC branch logs the command output.
     */
    public void pushImage(String machineId, String image){
        String push = "docker push " + image;
        writeLog("docker_install", "", "开始推送镜像" + image + ",命令：" + push);
        if(PlatformConfigHelper.isXC()){
            //把镜像push到harbor
            String s = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, push);
            writeLog("docker_install", "", "推送镜像" + image + "完成，" + s);
        }else {
            exShellByStrings(machineId, machineId, "", push, "", "");
            writeLog("docker_install", "", "推送镜像" + image + "完成");
        }

    }

    /**
     * Always runs through exShellByStrings and has no isXC branch.
     */
    public void removeImage(String imageName, String machineId){
        String cmd = "docker rmi " + imageName;
        writeLog("开始清理镜像，执行命令：" + cmd);
        exShellByStrings(machineId, machineId, "", cmd, "", "");
        writeLog("镜像清理完成");
    }

    public void monitorImages(){
        //监控统一版本镜像处理
        String path = InstallConstant.PACKAGE_PATH + "images" + File.separator + "monitor";
        File file = new File(path);
        if(!file.exists()){
            return;
        }
        String[] list = file.list();
        if(ObjectUtils.isEmpty(list)){
            return;
        }
        // Only the first entry returned by File.list is used, and that method does not guarantee
        // any ordering.
        String fileName = list[0];
        //获取版本号
        String version = "";
        // For a file named e-monitor_V1.2.3.4.zip the version is 1.2.3.4. With no match the
        // version stays empty, and the target becomes e-monitor_.tar.
        Pattern pattern = Pattern.compile("V(\\d+\\.\\d+\\.\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()){
            version = matcher.group(1);
        }
        // path + "temp" has no separator between them, so the working directory is
        // .../images/monitortemp, a sibling of the monitor directory. The unzip and the final
        // delete use the same string.
        String monitorSrc = path + "temp" + File.separator + "e-monitor.tar";
        String monitorTarget = InstallConstant.PACKAGE_PATH + "images" + File.separator + "e-monitor_" + version + ".tar";
        String monitorRobotSrc = path + "temp" + File.separator + "e-monitor-robot.tar";
        String monitorRobotTarget = InstallConstant.PACKAGE_PATH + "images" + File.separator + "e-monitor-robot_" + version + ".tar";

        // When both versioned tars already exist the method returns early, so the archive is
        // unzipped at most once per version.
        if(FileUtil.exist(monitorTarget) && FileUtil.exist(monitorRobotTarget)){
            return;
        }
        ZipUtil.unzip(path + File.separator + fileName, path + "temp" + File.separator);

        //监控、监控机器人镜像按版本号重命名
        FileUtil.move(new File(monitorSrc), new File(monitorTarget), true);
        FileUtil.move(new File(monitorRobotSrc), new File(monitorRobotTarget), true);
        FileUtil.del(path + "temp" + File.separator);
    }

    /**
     * For each entry under DOCKER_ECOLOGY, deletes bin/startup.sh and start.sh if they are
     * present; the result of each delete is ignored. makingImages calls this before building
     * images.
     */
    public void deleteStartShell(){
        writeLog("开始清理启动脚本");
        File file = new File(InstallConstant.DOCKER_ECOLOGY);
        if(!file.exists()){
            writeLog(InstallConstant.DOCKER_ECOLOGY + "目录不存在");
            return;
        }
        String[] list = file.list();
        if(ObjectUtils.isEmpty(list)){
            writeLog(InstallConstant.DOCKER_ECOLOGY + "目录是空的");
            return;
        }
        for(String s : list){
            String startSehll = InstallConstant.DOCKER_ECOLOGY + File.separator + s + File.separator + "bin" + File.separator + "startup.sh" ;
            File shell = new File(startSehll);
            if(shell.exists()){
                shell.delete();
            }
            String gatewayStart = InstallConstant.DOCKER_ECOLOGY + File.separator + s + File.separator + "start.sh" ;
            File gatewayStartShell = new File(gatewayStart);
            if(gatewayStartShell.exists()){
                gatewayStartShell.delete();
            }
        }
        writeLog("启动脚本清理完毕");
    }
}
