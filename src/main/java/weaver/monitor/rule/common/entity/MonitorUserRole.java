package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * The role of a user of the web pages, one for each user. Role 1 is the administrators'.
 */
@Data
public class MonitorUserRole {
    @TableId
    private Integer userId;
    private Integer roleId;
}
