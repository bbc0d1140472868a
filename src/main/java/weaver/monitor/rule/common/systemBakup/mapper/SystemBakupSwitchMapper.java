package weaver.monitor.rule.common.systemBakup.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.util.SpringContextUtil;

public class SystemBakupSwitchMapper {

    /**
     * The backup switch; off while none is set.
     */
    public SystemBakupSwtich querySwitch() {
        List<String> statuses = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select status from system_bakup_switch", String.class);
        SystemBakupSwtich systemBakupSwtich = new SystemBakupSwtich();
        systemBakupSwtich.setStatus(statuses.isEmpty() ? "0" : statuses.get(0));
        return systemBakupSwtich;
    }
}
