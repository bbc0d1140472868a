package weaver.monitor.rule.common.entity.warn;

import lombok.Data;

/**
 * A table of a database and its size.
 */
@Data
public class TableSize {

    private String tableName;

    private String tableSchema;

    private double sizeGb;
}
