package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A user of the monitor's web pages; the password is kept BCrypt-hashed.
 */
@Data
@TableName("monitor_user")
public class MonitorUser {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String username;
    private String password;
}
