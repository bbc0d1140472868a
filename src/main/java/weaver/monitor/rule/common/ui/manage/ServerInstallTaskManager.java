package weaver.monitor.rule.common.ui.manage;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.util.SpringContextUtil;

/**
 * The installations of the system (table server_install_task).
 */
public class ServerInstallTaskManager {

    private static final ServerInstallTaskManager INSTANCE = new ServerInstallTaskManager();

    public static ServerInstallTaskManager getInstance() {
        return INSTANCE;
    }

    public List<ServerInstallTask> queryByStatus(int status) {
        return SpringContextUtil.getBean(JdbcTemplate.class).query("select * from server_install_task where status = ?",
                new BeanPropertyRowMapper<>(ServerInstallTask.class), status);
    }

    /**
     * Marks the installation task as one that installs the system in containers.
     */
    public void updateContainerTask(String taskId) {
        SpringContextUtil.getBean(JdbcTemplate.class).update("update server_install_task set is_container = 1 where id = ?", taskId);
    }

    /**
     * The task, or null when there is none.
     */
    public ServerInstallTask queryByTid(String taskId) {
        List<ServerInstallTask> tasks = SpringContextUtil.getBean(JdbcTemplate.class).query("select * from server_install_task where id = ?",
                new BeanPropertyRowMapper<>(ServerInstallTask.class), taskId);
        return tasks.isEmpty() ? null : tasks.get(0);
    }
}
