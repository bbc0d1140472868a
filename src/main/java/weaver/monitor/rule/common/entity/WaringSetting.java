package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * The settings of the health probe of the micro services (ScanCheckService): whether it runs,
 * how often a warning about one service is sent again (waringTime), how many more probes
 * (runtimeNum) a failing service gets, runtime milliseconds apart.
 */
@Data
public class WaringSetting {
    @TableId
    private Integer id;
    private Boolean openStatus;
    private Integer mixNode;
    private Boolean autoRestart;
    private Integer waringTime;
    private Integer runtimeNum;
    private Integer runtime;
}
