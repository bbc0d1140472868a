package weaver.monitor.rule.common.system;

import weaver.monitor.rule.common.entity.system.SystemInfo;
import weaver.monitor.rule.common.mapper.SystemInfoMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * The system information of the machines, one row for each machine.
 */
public class SystemInfoService {

    private final SystemInfoMapper systemInfoMapper = SpringContextUtil.getBean(SystemInfoMapper.class);

    public void updateSystemInfo(SystemInfo systemInfo) {
        if (systemInfoMapper.selectById(systemInfo.getId()) == null) {
            systemInfoMapper.insert(systemInfo);
        } else {
            systemInfoMapper.updateById(systemInfo);
        }
    }
}
