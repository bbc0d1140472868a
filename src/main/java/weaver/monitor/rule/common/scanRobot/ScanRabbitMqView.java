/*
 * Records RabbitMQ monitoring snapshots into the database on each scheduled run. It queries the
 * current RabbitMQ state through MqService, copies each node into one reused MqMonitor row and
 * inserts it, then stores the overall message summary as an MqMonitorMessage. It then fetches the
 * queue list sorted by ready count and inserts every entry through a third mapper. The snapshot
 * part is wrapped in a try block, but the queue-list part is not, so its exceptions leave
 * process().
 */
package weaver.monitor.rule.common.scanRobot;

import cn.hutool.core.bean.BeanUtil;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.rule.common.entity.MqMonitor;
import weaver.monitor.rule.common.entity.MqMonitorMessage;
import weaver.monitor.rule.common.entity.RabbitMQInfo;
import weaver.monitor.rule.common.mapper.MonitorMQMapper;
import weaver.monitor.rule.common.mapper.MqMonitorMapper;
import weaver.monitor.rule.common.mapper.MqMonitorMessageMapper;
import weaver.monitor.rule.common.request.RabbitMqViewReq;
import weaver.monitor.rule.common.response.RabbitMqMessageDTO;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.MqService;
import weaver.monitor.rule.common.ui.vo.RabbitMQNode;
import weaver.monitor.util.SpringContextUtil;

public class ScanRabbitMqView extends CronScheduleRuleTemplate {

    /**
     * The service and mappers are static, so they are created or looked up once per class load and
     * reused across runs.
     */
    private static MqService mqService = new MqService();
    private static MqMonitorMapper mqMonitorMapper = (MqMonitorMapper) SpringContextUtil.getBean(MqMonitorMapper.class);
    private static MqMonitorMessageMapper mqMonitorMessageMapper = (MqMonitorMessageMapper) SpringContextUtil.getBean(MqMonitorMessageMapper.class);
    private static MonitorMQMapper monitorMQMapper = (MonitorMQMapper) SpringContextUtil.getBean(MonitorMQMapper.class);


    @Override
    public void process() {

        try {
            RabbitMqMessageDTO rabbitMQNode = mqService.queryRabbitMq();
            if (rabbitMQNode != null) {
            // A single MqMonitor object is reused for every node; copyProperties overwrites its
            // fields before each insert.
            MqMonitor monitor = new MqMonitor();

            for (RabbitMQNode mqMonitor : rabbitMQNode.getMqMonitors()) {
                BeanUtil.copyProperties(mqMonitor,monitor);
                // Clears any id copied from the node so that each insert does not reuse a previous
                // row's id.
                monitor.setId(null);
                mqMonitorMapper.insert(monitor);
            }
            MqMonitorMessage mqMonitorMessage = new MqMonitorMessage();
            BeanUtil.copyProperties(rabbitMQNode,mqMonitorMessage);
            mqMonitorMessageMapper.insert(mqMonitorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // An empty search value with sortName "readyCount" and sortReverse true asks for all
        // queues in descending order of ready messages.
        PageInfo<RabbitMQInfo> readyCount = mqService.queryRabbitMqList(RabbitMqViewReq.builder().searchValue("").sortName("readyCount").sortReverse(true).build());
        for (RabbitMQInfo rabbitMQInfo : readyCount.getContent()) {
            monitorMQMapper.insert(rabbitMQInfo);
        }
    }


}
