package weaver.monitor.rule;

import java.util.List;
import java.util.Map;

import lombok.Data;

import weaver.monitor.common.RepairActionType;

/**
 * What one examine found: whether it warns, how it is repaired, and one row for each finding.
 */
@Data
public class ExamineResult {
    private boolean warning;
    private RepairActionType repairActionType;
    private List<Map<String, String>> data;
}
