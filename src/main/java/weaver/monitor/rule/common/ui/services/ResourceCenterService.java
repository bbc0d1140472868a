package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * The resource center: the machines, the servers and the database servers, and the servers of
 * the installation plan (table server_machine).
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

    /**
     * The number of enabled machines, of servers, of servers by type, and of normal (status 6)
     * servers.
     */
    public Object serverCount(Map<String, Object> requestParam) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Map<String, Object> count = new LinkedHashMap<>();
        count.put("machineCount", jdbcTemplate.queryForObject("select count(*) from machine_info where enable = 1", Long.class));
        count.put("serverCount", jdbcTemplate.queryForObject("select count(*) from server_info where deleted = 0", Long.class));
        count.put("normalCount", jdbcTemplate.queryForObject("select count(*) from server_info where deleted = 0 and serverstatus = 6", Long.class));
        Map<String, Object> byType = new LinkedHashMap<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList(
                "select servertype, count(*) c from server_info where deleted = 0 group by servertype order by servertype")) {
            byType.put(String.valueOf(row.get("servertype")), row.get("c"));
        }
        count.put("typeCount", byType);
        return count;
    }

    /**
     * The enabled machines whose ip or name holds searchInput (all when it is empty).
     */
    public Object searchMachine(Map<String, Object> requestParam) {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select * from machine_info where enable = 1 and (ip like ? or machine_name like ?) order by ip", like(requestParam), like(requestParam));
    }

    /**
     * One page (currentPage from 1, pageSize; 1 and 10 when not given) of the enabled machines,
     * each with its servers (servers).
     */
    public Object getMahcineList(Map<String, Object> requestParam) {
        Integer page = (Integer) requestParam.get("currentPage");
        Integer rows = (Integer) requestParam.get("pageSize");
        page = page == null ? 1 : page;
        rows = rows == null ? 10 : rows;
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Object> content = new ArrayList<>();
        for (Map<String, Object> machine : jdbcTemplate.queryForList(
                "select * from machine_info where enable = 1 order by ip, id limit ? offset ?", rows, (page - 1) * rows)) {
            machine.put("servers", jdbcTemplate.queryForList(
                    "select * from server_info where deleted = 0 and machine_id = ? order by server_name", machine.get("id")));
            content.add(machine);
        }
        Long total = jdbcTemplate.queryForObject("select count(*) from machine_info where enable = 1", Long.class);
        return new PageInfo<>(content, total);
    }

    /**
     * The registered database servers (the servers named for a database type that CreateDBService
     * knows) whose name, ip or port holds searchInput.
     */
    public Object searchDb(Map<String, Object> requestParam) {
        List<Object> args = new ArrayList<>(CreateDBService.DB_TYPES.keySet());
        String in = String.join(",", java.util.Collections.nCopies(args.size(), "?"));
        args.add(like(requestParam));
        args.add(like(requestParam));
        args.add(like(requestParam));
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select s.*, m.ip from server_info s join machine_info m on m.id = s.machine_id"
                + " where s.deleted = 0 and s.server_name in (" + in + ") and (s.server_name like ? or m.ip like ? or s.serverport like ?)"
                + " order by s.server_name, m.ip", args.toArray());
    }

    /**
     * The servers (of type, when given) whose name, ip or port holds searchInput.
     */
    public Object searchServer(Map<String, Object> requestParam) {
        String type = (String) requestParam.get("type");
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select s.*, m.ip from server_info s join machine_info m on m.id = s.machine_id"
                        + " where s.deleted = 0 and (cast(? as varchar(64)) is null or s.servertype = ?) and (s.server_name like ? or m.ip like ? or s.serverport like ?)"
                        + " order by s.server_name, m.ip", type, type, like(requestParam), like(requestParam), like(requestParam));
    }

    private static String like(Map<String, Object> requestParam) {
        Object input = requestParam.get("searchInput");
        return "%" + (input == null ? "" : String.valueOf(input).trim()) + "%";
    }
}
