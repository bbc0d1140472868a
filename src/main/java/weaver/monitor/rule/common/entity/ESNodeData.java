package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * The health of an Elasticsearch cluster. Columns are named as the fields (table ES_NODE_MSG).
 */
@Data
@TableName("ES_NODE_MSG")
public class ESNodeData {
    @TableField("IP")
    private String IP;
    @TableField("NODE_ID")
    private String NODE_ID;
    @TableField("CLUSTER_NAME")
    private String CLUSTER_NAME;
    @TableField("STATUS")
    private String STATUS;
    @TableField("ACTIVE_SHARDS")
    private String ACTIVE_SHARDS;
    @TableField("ACTIVE_PRIMARY_SHARDS")
    private String ACTIVE_PRIMARY_SHARDS;
    @TableField("UNASSIGNED_SHARDS")
    private String UNASSIGNED_SHARDS;
    @TableField("CREATETIME")
    private String CREATETIME;
}
