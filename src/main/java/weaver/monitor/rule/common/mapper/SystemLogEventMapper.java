package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.system.event.SystemLogEvent;

public interface SystemLogEventMapper extends BaseMapper<SystemLogEvent> {
}
