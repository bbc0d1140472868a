package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * One thread pool of one Elasticsearch node. Columns are named as the fields (table ES_THREADPOOL_PERFORMANCE).
 */
@Data
@TableName("ES_THREADPOOL_PERFORMANCE")
public class ESThreadPoolData {
    @TableId(value = "ID", type = IdType.AUTO)
    private Integer ID;
    @TableField("IP")
    private String IP;
    @TableField("THREAD_TYPE")
    private String THREAD_TYPE;
    @TableField("THREAD_COUNT")
    private String THREAD_COUNT;
    @TableField("THREAD_QUEUE")
    private String THREAD_QUEUE;
    @TableField("THREAD_ACTIVE")
    private String THREAD_ACTIVE;
    @TableField("THREAD_REJECTED")
    private String THREAD_REJECTED;
    @TableField("THREAD_LARGEST")
    private String THREAD_LARGEST;
    @TableField("THREAD_COMPLETED")
    private String THREAD_COMPLETED;
    @TableField("CREATETIME")
    private String CREATETIME;
}
