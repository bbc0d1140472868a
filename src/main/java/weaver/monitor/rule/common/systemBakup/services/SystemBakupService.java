package weaver.monitor.rule.common.systemBakup.services;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * When the service backup is due, and what it has to hold.
 */
public class SystemBakupService {

    SystemBakupRuleMapper systemBakupRuleMapper = new SystemBakupRuleMapper();

    /**
     * The registered services and the size of their folders, in KB.
     */
    @Getter
    @AllArgsConstructor
    public static class ServiceSpaceInfo {
        private List<ServerInfo> serverInfos;
        private long totalNeedBackupSpace;
    }

    /**
     * Whether a backup is due: none was made yet, or the day of the last one (lastBackupTime) lies
     * backupCycle days (by default 1) or more before today.
     */
    public boolean timeCheck() {
        String lastBackupTime = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "lastBackupTime");
        if (StrUtil.isBlank(lastBackupTime)) {
            return true;
        }
        int backupCycle = Integer.parseInt(StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "backupCycle"), "1"));
        return DateUtil.betweenDay(DateUtil.parse(lastBackupTime), new Date(), true) >= backupCycle;
    }

    public ServiceSpaceInfo calculateServicesSpace() {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        long totalKb = 0;
        for (ServerInfo serverInfo : serverInfos) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            if (RemoteFileUtil.existsForMachineId(serverInfo.getServerDir(), machineInfo.getId())) {
                totalKb += RemoteFileUtil.getFileSizeByIp(machineInfo.getIp(), serverInfo.getServerDir()) / 1024;
            }
        }
        return new ServiceSpaceInfo(serverInfos, totalKb);
    }

    /**
     * The services to back up: all of them, when the backup folder's disk has room for their
     * folders; otherwise it throws.
     */
    public List<ServerInfo> diskSpaceCheck(ServiceSpaceInfo spaceInfo) {
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        long freeKb = RemoteFileUtil.getDiskSpaceByIp(systemBakupRule.getIp(), systemBakupRule.getBakupPath()) * 1024;
        if (freeKb < spaceInfo.getTotalNeedBackupSpace()) {
            throw new IllegalStateException("the backup disk has " + freeKb + " KB free, the services need "
                    + spaceInfo.getTotalNeedBackupSpace() + " KB");
        }
        return spaceInfo.getServerInfos();
    }
}
