package weaver.monitor.rule.common.ui.fileMonitor.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.fileMonitor.entity.WatchFileChangeEntity;
import weaver.monitor.util.SpringContextUtil;

/**
 * The file changes that robots report (table watch_file_change).
 */
public class WatchFileChangeMapper {

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * Whether a change of that type to that file is recorded already for that server and ip.
     */
    public static boolean checkRecordExist(WatchFileChangeEntity entity) {
        return jdbcTemplate().queryForObject("select count(*) from watch_file_change where ip = ? and server_id = ? and file_path = ? and type = ?",
                Integer.class, entity.getIp(), entity.getServerId(), entity.getFilePath(), entity.getType()) > 0;
    }

    public void insertFileChange(WatchFileChangeEntity entity) {
        jdbcTemplate().update("insert into watch_file_change(bak_field, ip, change_date, type, file_path, file_name, server_id, server_name) values(?,?,?,?,?,?,?,?)",
                entity.getBakField(), entity.getIp(), entity.getChangeDate(), entity.getType(), entity.getFilePath(),
                entity.getFileName(), entity.getServerId(), entity.getServerName());
    }

    /**
     * The paths of the files of the server whose change of that type is recorded.
     */
    public List<String> getFilePaths(String serverId, String type) {
        return jdbcTemplate().queryForList("select file_path from watch_file_change where server_id = ? and type = ? order by id", String.class, serverId, type);
    }
}
