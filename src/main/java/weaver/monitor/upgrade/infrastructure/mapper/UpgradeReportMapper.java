package weaver.monitor.upgrade.infrastructure.mapper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.util.SpringContextUtil;

/**
 * The findings of the upgrades' reports (table up_upgrade_report).
 */
public class UpgradeReportMapper extends UpBaseMapper {

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public List<UpgradeReport> getListInEM(String taskId, String reportType) {
        return jdbcTemplate.query("select * from up_upgrade_report where task_id = ? and report_type = ? order by id", (rs, i) -> {
            UpgradeReport report = new UpgradeReport();
            report.setTaskId(rs.getString("task_id"));
            report.setReportType(UpgradeReport.ReportEnum.valueOf(rs.getString("report_type")));
            report.setServerName(rs.getString("server_name"));
            report.setIp(rs.getString("ip"));
            report.setTitle(rs.getString("title"));
            report.setDetail(rs.getString("detail"));
            return report;
        }, taskId, reportType);
    }

    public void insert(UpgradeReport report) {
        jdbcTemplate.update("insert into up_upgrade_report(task_id, report_type, server_name, ip, title, detail) values(?,?,?,?,?,?)",
                report.getTaskId(), report.getReportType().getKey(), report.getServerName(), report.getIp(), report.getTitle(), report.getDetail());
    }

    /**
     * Records a finding of the task's report on a server.
     */
    public void insert(String taskId, UpgradeReport.ReportEnum type, String serverName, String ip, String title, JSONObject detail) {
        UpgradeReport report = new UpgradeReport();
        report.setTaskId(taskId);
        report.setReportType(type);
        report.setServerName(serverName);
        report.setIp(ip);
        report.setTitle(title);
        report.setDetail(detail.toJSONString());
        insert(report);
    }
}
