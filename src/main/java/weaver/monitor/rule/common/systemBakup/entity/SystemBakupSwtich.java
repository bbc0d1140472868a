package weaver.monitor.rule.common.systemBakup.entity;

import lombok.Data;

/**
 * The service backup switch (table system_bakup_switch): status "0" is off.
 */
@Data
public class SystemBakupSwtich {
    private String status;
}
