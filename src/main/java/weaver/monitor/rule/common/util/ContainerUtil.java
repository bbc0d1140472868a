package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.SpringContextUtil;

public class ContainerUtil {

    /**
     * Whether the system is deployed in containers: setting container.deploy = 1.
     */
    public static boolean isContainerDeploy() {
        return "1".equals(SystemSetting.getProperty("container.deploy", "0"));
    }

    /**
     * Makes the image of each service (rows of table server_machine) and pushes it to the image
     * registry of the docker settings (imageRepository).
     */
    public static void makingImages(List<String> serverIds) {
        String repository = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository");
        for (String id : serverIds) {
            String serverName = SpringContextUtil.getBean(JdbcTemplate.class)
                    .queryForObject("select server_name from server_machine where id = ?", String.class, id);
            makingImage(serverName, repository);
        }
    }

    /**
     * Builds the image &lt;repository&gt;/&lt;service&gt; from the service's folder in the docker
     * folder of the package with the package's Dockerfile, on this machine, and pushes it.
     */
    public static void makingImage(String serverName, String repository) {
        makingImage(repository + "/" + serverName, InstallConstant.PACKAGE_PATH + "dockerfile" + File.separator + "Dockerfile",
                InstallConstant.DOCKER_ECOLOGY + File.separator + serverName);
    }

    /**
     * Builds the image from the folder with the Dockerfile, on this machine, and pushes it.
     */
    public static void makingImage(String image, String dockerfile, String folder) {
        String build = CommandUtil.execSystemCommand("docker build -q -t " + image + " -f " + dockerfile + " " + folder);
        if (!build.contains("sha256:")) {
            throw new IllegalStateException("镜像" + image + "制作失败：" + build);
        }
        String push = CommandUtil.execSystemCommand("docker push " + image);
        if (!push.contains("digest: sha256:")) {
            throw new IllegalStateException("镜像" + image + "推送失败：" + push);
        }
    }

    /**
     * Loads each image package (*.tar) of the folder on this machine; then the base image that the
     * Dockerfile in dockerFilePath is built from must be there.
     */
    public static void loadBaseImage(String imagePath, String dockerFilePath) throws IOException {
        File[] packages = new File(imagePath).listFiles((dir, name) -> name.endsWith(".tar"));
        for (File imagePackage : packages == null ? new File[0] : packages) {
            String load = CommandUtil.execSystemCommand("docker load -i " + imagePackage.getAbsolutePath());
            if (!load.contains("Loaded image")) {
                throw new IllegalStateException("基础镜像" + imagePackage + "加载失败：" + load);
            }
        }
        Optional<String> from = Files.readAllLines(new File(dockerFilePath, "Dockerfile").toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(line -> line.toUpperCase().startsWith("FROM "))
                .map(line -> line.substring(5).trim().replaceAll("^(--\\S+\\s+)*", "").split("\\s+")[0]).findFirst();
        if (!from.isPresent()) {
            throw new IllegalStateException(dockerFilePath + "的Dockerfile没有FROM");
        }
        int colon = from.get().lastIndexOf(':');
        boolean tagged = colon > from.get().lastIndexOf('/');
        String name = tagged ? from.get().substring(0, colon) : from.get();
        String tag = tagged ? from.get().substring(colon + 1) : "latest";
        String images = CommandUtil.execSystemCommand("docker images");
        if (images.lines().noneMatch(line -> line.startsWith(name + " ") && line.contains(" " + tag + " "))) {
            throw new IllegalStateException("没有基础镜像" + from.get());
        }
    }

    /**
     * The root folder of the docker daemon (docker info), empty when it does not say.
     */
    public static String ScanDockerRoot() {
        return CommandUtil.execSystemCommand("docker info").lines().map(String::trim).filter(line -> line.startsWith("Docker Root Dir:"))
                .map(line -> line.substring("Docker Root Dir:".length()).trim()).findFirst().orElse("");
    }

    /**
     * Makes the folder that the service images are built from, and needs the docker daemon.
     */
    public static void prepareImageBuildEnvironment() {
        new File(ConfigPath.DOCKER_SERVER_PATH).mkdirs();
        checkConnection();
    }

    /**
     * Fails with what docker said when its daemon does not answer.
     */
    public static void checkConnection() {
        String info = CommandUtil.execSystemCommand("docker info");
        if (!info.contains("Docker Root Dir:")) {
            throw new IllegalStateException("Docker 服务连接失败：" + info.trim());
        }
    }
}
