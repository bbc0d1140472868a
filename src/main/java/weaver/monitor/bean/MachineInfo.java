package weaver.monitor.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * A machine the monitor watches (table machine_info).
 */
@Data
public class MachineInfo {
    private String id;
    private String ip;
    private String machineName;
    private Integer enable;
    private String jdkHome;

    /**
     * The home of the robot on this machine (as it registered), or null when none registered; not
     * part of the machine's JSON.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public String getMonitorDir() {
        List<String> dirs = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select monitor_dir from monitoragent where machine_id = ?", String.class, id);
        return dirs.isEmpty() ? null : dirs.get(0);
    }
}
