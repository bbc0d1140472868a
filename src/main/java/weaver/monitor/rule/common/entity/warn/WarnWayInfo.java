package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * A way warnings are sent: weixin_way, sms_way, im_way, email_way, or a second-development way
 * named by its class.
 */
@Data
public class WarnWayInfo {
    @TableId
    private String id;
    private String name;
    private String className;
}
