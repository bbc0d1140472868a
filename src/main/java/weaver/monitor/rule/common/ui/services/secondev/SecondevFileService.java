package weaver.monitor.rule.common.ui.services.secondev;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The second-development files the monitor holds, with their md5 (table secondev_file_info), and
 * the changes robots reported (table secondev_file_log).
 */
public class SecondevFileService {

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * Whether the change is to be taken in: false when the monitor holds the file with that md5
     * already, as when a node reports a file that the monitor pushed to it.
     */
    public static boolean checkSyncFlag(String filePath, String md5) {
        return jdbcTemplate().queryForObject("select count(*) from secondev_file_info where file_path = ? and md5 = ?",
                Integer.class, filePath, md5) == 0;
    }

    public static void addFileInfo(String fileName, String filePath, String md5, String timeStr) {
        jdbcTemplate().update("merge into secondev_file_info(file_path, file_name, md5, time_str) key(file_path) values(?, ?, ?, ?)",
                filePath, fileName, md5, timeStr);
    }

    public static void addFileLog(String fileName, String filePath, String serverName, String ip, String md5, String type, String timeStr) {
        jdbcTemplate().update("insert into secondev_file_log(file_name, file_path, server_name, ip, md5, type, time_str) values(?, ?, ?, ?, ?, ?, ?)",
                fileName, filePath, serverName, ip, md5, type, timeStr);
    }
}
