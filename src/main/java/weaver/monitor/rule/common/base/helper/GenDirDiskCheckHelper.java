package weaver.monitor.rule.common.base.helper;

import java.util.List;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.util.DiskUtil;

/**
 * The free space of the disks that the services of a machine are installed on.
 */
public class GenDirDiskCheckHelper {

    /**
     * What is short: each install folder of the machine's services (on this machine) with less
     * than the threshold (GB) free; blank when none is.
     */
    public static String checkGenDirDiskFree(String machineId, int thresholdGb) {
        StringBuilder short_ = new StringBuilder();
        List<UpServerInfo> servers = new UpServerInfoManager().getAllServerInfos();
        servers.stream().filter(s -> s.getMachineInfo() != null && machineId.equals(s.getMachineInfo().getId()) && s.getInstallPath() != null)
                .map(UpServerInfo::getInstallPath).distinct().forEach(path -> {
                    Double free = DiskUtil.getFreeDiskSpace(path);
                    if (free != null && free < thresholdGb) {
                        short_.append(path).append("剩余空间不足").append(thresholdGb).append("G；");
                    }
                });
        return short_.toString();
    }
}
