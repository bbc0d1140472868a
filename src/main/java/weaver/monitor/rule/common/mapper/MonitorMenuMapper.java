package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorMenu;

public interface MonitorMenuMapper extends BaseMapper<MonitorMenu> {
}
