package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

/**
 * A warning the user set up: its data source, the ways it is sent (comma-separated way ids), the
 * thresholds of a number per level and how often (seconds) a warning of each level is sent again.
 * Category 1, 3 and 4 warn about servers, the others about machines. The warn center lists only
 * options with deleted 0; def (a default option) is cleared when the option is changed.
 */
@Data
public class WarnOption {
    @TableId
    private String id;
    private String warnName;
    private String datasourceId;
    private Integer category;
    private String warnWayId;
    private Double highThreshold;
    private Double middleThreshold;
    private Double lowThreshold;
    private Long highFrequency;
    private Long middleFrequency;
    private Long lowFrequency;
    private Integer enable;
    private Integer deleted;
    private Integer def;
    private Date createTime;
    private Date modifyTime;
}
