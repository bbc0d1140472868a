package weaver.monitor.rule.common.warn;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mapper.WarnWayEmployeeMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.SpringContextUtil;

/**
 * What a consumer of the warnings sends them with.
 */
public abstract class WarningConsumer {

    protected Logger logger = Logger.getLogger(getClass());

    protected SentMessage sentMessage = SentMessage.getInstance();

    protected WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);

    protected WarnWayEmployeeMapper warnWayEmployeeMapper = SpringContextUtil.getBean(WarnWayEmployeeMapper.class);
}
