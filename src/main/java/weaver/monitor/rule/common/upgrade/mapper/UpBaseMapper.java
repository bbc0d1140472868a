package weaver.monitor.rule.common.upgrade.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import cn.hutool.core.util.IdUtil;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * What the upgrade's tables share: new row ids and paged queries.
 */
public class UpBaseMapper {

    /**
     * A new row id (a snowflake number).
     */
    public long generateId() {
        return IdUtil.getSnowflakeNextId();
    }

    /**
     * Page page (from 1) of size rows of the query, with the number of all its rows.
     */
    public <T> PageInfo<T> queryForPage(String sql, Object[] args, int page, int size, RowMapper<T> rowMapper) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Long total = jdbcTemplate.queryForObject("select count(1) from (" + sql + ") t", Long.class, args);
        List<T> content = jdbcTemplate.query(sql + " limit ? offset ?", rowMapper, append(args, size, (Math.max(page, 1) - 1) * size));
        return new PageInfo<>(content, total == null ? 0 : total);
    }

    private static Object[] append(Object[] args, Object... more) {
        Object[] all = new Object[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }
}
