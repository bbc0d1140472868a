package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorUserRole;

public interface MonitorUserRoleMapper extends BaseMapper<MonitorUserRole> {
}
