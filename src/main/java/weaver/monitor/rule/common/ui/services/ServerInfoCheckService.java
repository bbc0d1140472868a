package weaver.monitor.rule.common.ui.services;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The rows of the server-info check (table server_info_check) and how far each is processed.
 */
public class ServerInfoCheckService {

    private static final ServerInfoCheckService INSTANCE = new ServerInfoCheckService();

    public static ServerInfoCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * Records the processing status of the row; false when there is no row of that id.
     */
    public Object processing(String id, int processingStatus) {
        return SpringContextUtil.getBean(JdbcTemplate.class)
                .update("update server_info_check set processing_status = ? where id = ?", processingStatus, id) > 0;
    }
}
