package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The module a server belongs to and its Chinese name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerRelation {
    private String moduleName;
    private String chineseName;
}
