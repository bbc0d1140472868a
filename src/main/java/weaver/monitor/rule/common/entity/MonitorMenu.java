package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * A menu of the web pages; perms is its permission, e.g. maintain:server:restart.
 */
@Data
public class MonitorMenu {
    @TableId
    private Integer id;
    private String menuName;
    private String perms;
}
