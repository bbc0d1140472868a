package weaver.monitor.rule.common.entity.log;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A log folder of a server and the prefix of the log files in it.
 */
@Data
@TableName("server_log_manager")
public class ServerLogManager {
    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String serverId;
    private String logPath;
    private String fileName;
}
