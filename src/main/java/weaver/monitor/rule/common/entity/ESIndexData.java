package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Refresh and merge counters of one Elasticsearch node. Columns are named as the fields (table ES_THEINDEX_PERFORMANCE).
 */
@Data
@TableName("ES_THEINDEX_PERFORMANCE")
public class ESIndexData {
    @TableId(value = "ID", type = IdType.AUTO)
    private Integer ID;
    @TableField("IP")
    private String IP;
    @TableField("NODE_ID")
    private String NODE_ID;
    @TableField("REFRESH_TOTAL")
    private String REFRESH_TOTAL;
    @TableField("REFRESH_TOTAL_INTIME")
    private String REFRESH_TOTAL_INTIME;
    @TableField("MERGE_TOTAL")
    private String MERGE_TOTAL;
    @TableField("MERGE_TOTAL_INTIME")
    private String MERGE_TOTAL_INTIME;
    @TableField("CREATETIME")
    private String CREATETIME;
}
