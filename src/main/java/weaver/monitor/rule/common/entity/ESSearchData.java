package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Search, document and file-system counters of one Elasticsearch node. Columns are named as the fields (table ES_SEARCH_PERFORMANCE).
 */
@Data
@TableName("ES_SEARCH_PERFORMANCE")
public class ESSearchData {
    @TableId(value = "ID", type = IdType.AUTO)
    private Integer ID;
    @TableField("IP")
    private String IP;
    @TableField("NODE_ID")
    private String NODE_ID;
    @TableField("SEARCH_GET_TOTAL")
    private String SEARCH_GET_TOTAL;
    @TableField("SEARCH_GET_TOTAL_INTIME")
    private String SEARCH_GET_TOTAL_INTIME;
    @TableField("SEARCH_QUERY_TOTAL")
    private String SEARCH_QUERY_TOTAL;
    @TableField("SEARCH_QUERY_TOTAL_INTIME")
    private String SEARCH_QUERY_TOTAL_INTIME;
    @TableField("SEARCH_QUERY_TOTAL_CURRENT")
    private String SEARCH_QUERY_TOTAL_CURRENT;
    @TableField("SEARCH_DOCS_COUNT")
    private String SEARCH_DOCS_COUNT;
    @TableField("FS_TOTAL_BYTES")
    private String FS_TOTAL_BYTES;
    @TableField("FS_FREE_BYTES")
    private String FS_FREE_BYTES;
    @TableField("SEGMENT_COUNT")
    private String SEGMENT_COUNT;
    @TableField("CREATETIME")
    private String CREATETIME;
}
