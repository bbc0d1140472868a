/*
 * Loads a service's Docker image onto the machine with the given IP, and skips the load when the
 * image is already present. It looks up the machine record and gets the image package file, name
 * and tag from the inherited getImageInfo. It then scans the remote docker images listing, and
 * only when no line matches does it build a docker load command. On machines that are not the
 * master monitor, the package is first copied to the machine's package directory. Each failure
 * path writes to the dockerInstall log and returns false rather than throwing.
 */
package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.io.File;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.services.InstallAroundContainerService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;

public class BaseInstallHelper extends InstallAroundContainerService {

    /**
     * 在指定机器上加载服务镜像，已加载过则跳过
     */
    public boolean loadImage(String ip, String serverName) {


        try {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            String machineId = machineInfo.getId();
            Map<String, String> imageInfo = getImageInfo(serverName, machineId);
            // Without image metadata there is nothing to load, so the method stops here and
            // reports failure.
            if (imageInfo == null) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 加载镜像[%s] 失败，请查看install.log", ip, serverName));
                return false;
            }

            String imagePackage = imageInfo.get("imagePackage");
            String imageName = imageInfo.get("imageName");
            String imageTag = imageInfo.get("imageTag");

            String checkResult = XcShellUtils.doLinuxShellRemote(ip, "docker images");
            // Name and tag are matched as one name:tag pair on a single line of the image listing.
            boolean loaded = false;
            // docker images prints REPOSITORY and TAG as its first two columns. For imageName
            // libreoffice and imageTag 5.4, the line "libreoffice 5.4 abc123 ..." splits into
            // cols[0]=libreoffice and cols[1]=5.4 and matches.
            for (String line : checkResult.split("\\r?\\n")) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 1 && cols[0].equals(imageName) && cols[1].equals(imageTag)) {
                    loaded = true;
                }
            }
            // An image that is already present counts as success, so callers go straight on to
            // starting the container.
            if (loaded) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] [%s] 已加载过镜像，跳过镜像加载",ip, serverName));
                return true;
            }



            String imageDir = getImageDir(machineId);
            // The directory and package name are joined with no separator, so getImageDir has to
            // return a path that ends in one.
            String imagePath = imageDir + imagePackage;

            LogUtil.writeLog("dockerInstall", "",String.format("[%s]开始加载镜像[%s]",ip, imagePath));


            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

            String load = "";

            // On the master monitor the package is loaded in place from imageDir. On other
            // machines the command points at the copy in the images folder under the package path.
            if(masterMonitor) {
                load = "docker load -i "+imagePath;
            }else{
                // 非主监控机器需先把镜像包发送到目标机器
                String dest = getPackagePath(machineId)+"images";
                load = "docker load -i "+dest+File.separator+imagePackage;

                // The command string is built before the copy but run only afterwards, so the file
                // is in place when docker load runs.
                sendFile(machineId, imagePackage, imageDir, dest);
            }
            writeLog("dockerInstall", "", ip + "开始执行命令：" + load);
            String result = doLinux(machineId, load, "");
            // Success is judged from the output text. Blank output, or output without "Loaded
            // image", is treated as a failed load.
            if (StringUtils.isBlank(result) || !result.contains("Loaded image")) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 加载镜像 [%s]失败", ip,imagePackage));
                return false;
            }
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 执行结果 [%s]", ip,result));

            return true;
        }catch (Exception e){
            writeErrorLog("dockerInstall", "加载镜像发生异常，原因：", e);
            return false;
        }

    }

}
