package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * The resource center: the servers of the installation plan (table server_machine).
 */
public class ResourceCenterService {

    /**
     * One page (currentPage from 1, pageSize; 1 and 10 when not given) of the servers of the
     * installation plan, installed or not, by name.
     */
    public Object moreServer(Map<String, Object> requestParam) {
        Integer page = (Integer) requestParam.get("currentPage");
        Integer rows = (Integer) requestParam.get("pageSize");
        page = page == null ? 1 : page;
        rows = rows == null ? 10 : rows;
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Object> content = new ArrayList<>(jdbcTemplate.queryForList(
                "select * from server_machine where deleted = 0 order by server_name, id limit ? offset ?", rows, (page - 1) * rows));
        Long total = jdbcTemplate.queryForObject("select count(*) from server_machine where deleted = 0", Long.class);
        return new PageInfo<>(content, total);
    }
}
