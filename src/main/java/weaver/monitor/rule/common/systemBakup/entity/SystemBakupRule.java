package weaver.monitor.rule.common.systemBakup.entity;

import lombok.Data;

/**
 * Where the service backup goes: a folder on a machine (table system_bakup_rule).
 */
@Data
public class SystemBakupRule {
    private String machineId;
    private String ip;
    private String bakupPath;
}
