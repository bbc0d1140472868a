package weaver.monitor.rule.common.systemBakup.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.util.SpringContextUtil;

public class SystemBakupRuleMapper {

    /**
     * The backup rule, with the ip of its machine, or null when none is set.
     */
    public SystemBakupRule queryRule() {
        List<SystemBakupRule> rules = SpringContextUtil.getBean(JdbcTemplate.class)
                .query("select r.machine_id, m.ip, r.bakup_path from system_bakup_rule r join machine_info m on m.id = r.machine_id",
                        new BeanPropertyRowMapper<>(SystemBakupRule.class));
        return rules.isEmpty() ? null : rules.get(0);
    }
}
