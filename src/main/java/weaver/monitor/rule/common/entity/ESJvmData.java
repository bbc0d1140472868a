package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Heap and garbage collection figures of one Elasticsearch node. Columns are named as the fields (table ES_JVM_PERFORMANCE).
 */
@Data
@TableName("ES_JVM_PERFORMANCE")
public class ESJvmData {
    @TableId(value = "ID", type = IdType.AUTO)
    private Integer ID;
    @TableField("IP")
    private String IP;
    @TableField("GC_YONG_COUNT")
    private String GC_YONG_COUNT;
    @TableField("GC_YONG_COUNT_INTIME")
    private String GC_YONG_COUNT_INTIME;
    @TableField("GC_OLD_COUNT")
    private String GC_OLD_COUNT;
    @TableField("GC_OLD_COUNT_INTIME")
    private String GC_OLD_COUNT_INTIME;
    @TableField("HEAD_USER_PERCENT")
    private String HEAD_USER_PERCENT;
    @TableField("CREATETIME")
    private String CREATETIME;
}
