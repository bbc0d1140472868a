/*
 * Warns when the user group owning the NFS path configured for a server's machine differs from
 * that of the server's process. The helper's message is returned in a WarnRawDataList, and null is
 * returned in every other case. getData first calls deleteNfsMachines, which finds the machines
 * acting as NFS servers and disables their own settings rows, then skips those machines. It clears
 * all settings when fewer than two E10 machines are enabled, and otherwise checks the first
 * enabled setting whose local machine matches the server.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.check.NfsSetting;
import weaver.monitor.rule.common.mapper.NfsSettingMapper;
import weaver.monitor.rule.common.serverOperation.ServerProcessPermissionHelper;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 * nfs服务器中的e10主目录用户组别与客户端E10服务进程是用户组别不一致时的告警
 */

public class NfsDirPermissionsWarning implements WarnData {

    /**
     * Resolved from the Spring context each time an instance is created.
     */
    private NfsSettingMapper nfsSettingMapper =
            SpringContextUtil.getBean(NfsSettingMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isContainerDeploy()) {
            return null;
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return null;
        }

        //根据SERVERID获取服务信息
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        //若与nfs服务所在机器相同返回null
        //所有相关nfs服务机器id
        Set<String> nfsMachineIds = deleteNfsMachines();
        if (nfsMachineIds.contains(serverInfo.getMachineInfo().getId())) {
            return null;
        }
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableE10_MicroAndE10FrontMachineInfo();
        if (machineInfos.size() < 2) {
            // A MyBatis-Plus delete with a null wrapper has no condition, so every NfsSetting row
            // is removed.
            nfsSettingMapper.delete(null);
            return null;
        }
        //主目录启用
        List<NfsSetting> nfsSettings = nfsSettingMapper.selectList(new LambdaQueryWrapper<NfsSetting>().eq(NfsSetting::getEnable, 1));
        if (nfsSettings.size() > 0) {
            List<NfsSetting> nfsSettingList = nfsSettings.stream().filter(nfsSetting1 -> nfsSetting1.getLocalMachineId().equals(serverInfo.getMachineInfo().getId())).collect(Collectors.toList());
            if (nfsSettingList.size() > 0) {
                NfsSetting nfsSetting = nfsSettingList.get(0);
                if (StringUtils.isNotBlank(nfsSetting.getNfsPath())) {
                    ServerProcessPermissionHelper.ProcessPermissionCheckResult ppcr = null;
                    try {
                        ppcr = ServerProcessPermissionHelper.compareProcessPermissionWithDirUser(serverInfo.getId(), nfsSetting.getNfsPath());
                    } catch (RobotStatusException e) {
                        // A RobotStatusException from the helper is rethrown unchecked and leaves
                        // getData instead of producing a warning.
                        throw new RuntimeException(e);
                    }
                    if (!ppcr.getIsSame()) {
                        return WarnRawDataList.newWarnRawDataList(ppcr.getMsg());
                    }
                }
            }
        }
        return null;
    }

    /**
     * 将nfs机器ip转为机器id，并在nfs设置映射表中将这些机器的enable置为0
     *
     * @return nfs机器id集合
     */
    private Set<String> deleteNfsMachines() {
        // Collects machine ids for the NFS IPs of enabled rows and drops IPs that map to no known
        // machine; the Set keeps each id once even when several rows share an NFS IP.
        Set<String> nfsMachineIds = nfsSettingMapper.selectList(new LambdaQueryWrapper<NfsSetting>().eq(NfsSetting::getEnable, 1).isNotNull(NfsSetting::getNfsIp))
                .stream().map(NfsSetting::getNfsIp)
                .filter(nfsIp -> StringUtils.isNotEmpty(MachineInfoManager.getInstance().getMachineIdByIp(nfsIp)))
                .map(nfsIp -> MachineInfoManager.getInstance().getMachineIdByIp(nfsIp)).collect(Collectors.toSet());
        // An IP set in the nfs.machine.ip property is added too when it resolves to a machine id.
        String confMachineIp = SystemSetting.getProperty("nfs.machine.ip");
        if (confMachineIp != null) {
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp);
            if (StringUtils.isNotEmpty(machineId)) {
                nfsMachineIds.add(MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp));
            }
        }
        // Disables every row whose local machine is one of these NFS machines; the rows are kept,
        // only their enable flag changes.
        for (String machineId : nfsMachineIds) {
            nfsSettingMapper.update(null, new LambdaUpdateWrapper<NfsSetting>()
                    .set(NfsSetting::getEnable, 0)
                    .eq(NfsSetting::getLocalMachineId, machineId));
        }
        return nfsMachineIds;
    }
}
