package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A CPU sample of one server's process.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("server_cpu_data")
public class ServerCpuData {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String serverId;
    private String cpuPercent;
    @Builder.Default
    private Date infoTime = new Date();
}
