package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.WaringSetting;

public interface WaringSettingMapper extends BaseMapper<WaringSetting> {
}
