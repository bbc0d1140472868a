package weaver.monitor.rule.common.upgrade.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.util.SpringContextUtil;

public class UpMicroServerMapper {

    public List<UpMicroServer> queryAll() {
        return SpringContextUtil.getBean(JdbcTemplate.class).query("select * from up_micro_server",
                new BeanPropertyRowMapper<>(UpMicroServer.class));
    }
}
