package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

/**
 * When a server's status last changed; the id is the server id.
 */
@Data
public class ServerInfoUpdateStatusTime {
    @TableId
    private String id;
    private Date updateTime;
}
