package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;

import lombok.Data;

/**
 * One file system of a machine as its robot reports it; sizes in KB.
 */
@Data
@TableName("disk_info")
public class EntityDisk {
    private String ip;
    private String fileSystem;
    private String mounted;
    private Long used;
    private Long total;
    private BigDecimal percentage;
}
