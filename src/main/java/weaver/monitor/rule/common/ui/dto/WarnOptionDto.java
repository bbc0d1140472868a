package weaver.monitor.rule.common.ui.dto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.BeanUtils;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;

/**
 * A warning option as the warn center shows it: with its data source and its ways.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WarnOptionDto extends WarnOption {
    private MonitorDataSource monitorDataSource;
    private List<WarnWayInfo> warnWay;

    public WarnOptionDto(WarnOption warnOption) {
        BeanUtils.copyProperties(warnOption, this);
    }
}
