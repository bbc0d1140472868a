package weaver.monitor.rule.common.systemBakup.mapper;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.util.SpringContextUtil;

public class SystemBakupProcessMapper {

    /**
     * Writes the progress of a file of a run, over the one written before for the same run and file.
     */
    public int insertOrUpdateTable(SystemBakupProcess bakupProcess) {
        return SpringContextUtil.getBean(JdbcTemplate.class).update(
                "merge into system_bakup_process(task_id, file_name, status, process, end_time) key(task_id, file_name) values(?, ?, ?, ?, ?)",
                bakupProcess.getTaskId(), bakupProcess.getFileName(), bakupProcess.getStatus(), bakupProcess.getProcess(),
                bakupProcess.getEndTime());
    }
}
