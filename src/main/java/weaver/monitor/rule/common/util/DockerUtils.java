package weaver.monitor.rule.common.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.setting.Setting;

import java.io.File;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * The images of the services on the domestic (xinchuang) platform, made from the service folders
 * of the package and pushed to the image registry that the docker settings name (host,
 * projectName).
 */
public class DockerUtils {

    /**
     * The thread making the images, and whether it is to go on (set false to stop it after the
     * image it is making).
     */
    public static Thread dockerThread;

    public static volatile boolean dockerLoading = false;

    /**
     * Writes the image registry into the docker settings; false when they can't be written.
     */
    public static boolean updateDockerConfig(String host, String projectName, String user, String password) {
        try {
            FileUtil.touch(ConfigPath.DOCKER_CONFIG_PATH);
            Setting setting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
            setting.set("host", host);
            setting.set("projectName", projectName);
            setting.set("user", user);
            setting.set("password", password);
            setting.store(ConfigPath.DOCKER_CONFIG_PATH);
            return true;
        } catch (Exception e) {
            LogUtil.writeLog("docker", "", "docker配置更新失败" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * Makes and pushes the image of each service folder of the package's docker folder; false
     * when one fails or the docker settings name no registry.
     */
    public boolean doGenerateDockerImage() {
        dockerLoading = true;
        try {
            Setting setting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
            String repository = (setting.get("host").replace("https://", "").replace("http://", "") + "/"
                    + setting.get("projectName")).replace("//", "/");
            File[] services = new File(InstallConstant.DOCKER_ECOLOGY).listFiles(File::isDirectory);
            for (File service : services == null ? new File[0] : services) {
                if (!dockerLoading) {
                    LogUtil.writeLog("docker", "", "镜像制作已停止");
                    return false;
                }
                ContainerUtil.makingImage(service.getName(), repository);
            }
            return true;
        } catch (Exception e) {
            LogUtil.writeLog("docker", "", "镜像制作失败" + XcUtils.getExceptionString(e));
            return false;
        } finally {
            dockerLoading = false;
        }
    }
}
