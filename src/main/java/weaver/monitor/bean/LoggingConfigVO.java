package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log-level override, by the id of its row (table logging_level_config).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoggingConfigVO {
    private Long id;
}
