package weaver.monitor.rule.common.entity.e10LogLength;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * The sizes of one log folder at one time.
 */
@Data
@TableName("server_log_length")
public class ServerLogLength {
    @TableId(type = IdType.INPUT)
    private String id;
    private String logManagerId;
    private Long logDirLength;
    private Long logAllLength;
    private String logFileLengthJson;
    private Date infoTime;
}
