package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnOption;

public interface WarnOptionMapper extends BaseMapper<WarnOption> {
}
