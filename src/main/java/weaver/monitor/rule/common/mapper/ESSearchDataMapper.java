package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.ESSearchData;

public interface ESSearchDataMapper extends BaseMapper<ESSearchData> {
}
