package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

/**
 * A log-level override put for a while into a Nacos config (dataId, groupName) as the property
 * logging.level.&lt;loggerName&gt;; it ends at time (table logging_level_config).
 */
@Data
public class LoggingLevelConfig {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String dataId;
    private String groupName;
    private String loggerName;
    private Date time;
}
