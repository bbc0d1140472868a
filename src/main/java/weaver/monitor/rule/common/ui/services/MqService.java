package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.entity.RabbitMQInfo;
import weaver.monitor.rule.common.request.RabbitMqViewReq;
import weaver.monitor.rule.common.response.RabbitMqMessageDTO;
import weaver.monitor.rule.common.ui.vo.RabbitMQNode;

/**
 * The RabbitMQ of the watched system, through its management HTTP API: setting rabbitmq.addr
 * (by default 127.0.0.1:15672), with the user rabbitmq.username / rabbitmq.password (by default
 * guest / guest).
 */
public class MqService {

    /**
     * Its nodes, and the message and queue counts of its overview (null where it has none).
     */
    public RabbitMqMessageDTO queryRabbitMq() {
        JSONObject overview = JSON.parseObject(get("/api/overview"));
        JSONObject queueTotals = overview.getJSONObject("queue_totals");
        return RabbitMqMessageDTO.builder()
                .mqMonitors(JSON.parseArray(get("/api/nodes"), RabbitMQNode.class))
                .total(queueTotals.getInteger("messages"))
                .ready(queueTotals.getInteger("messages_ready"))
                .unacknowledged(queueTotals.getInteger("messages_unacknowledged"))
                .queuesTotal(overview.getJSONObject("object_totals").getInteger("queues"))
                .build();
    }

    /**
     * Its queues whose name holds the search value, sorted as the request asks.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PageInfo<RabbitMQInfo> queryRabbitMqList(RabbitMqViewReq req) {
        List<RabbitMQInfo> queues = new ArrayList<>();
        for (Object item : JSON.parseArray(get("/api/queues"))) {
            JSONObject queue = (JSONObject) item;
            if (req.getSearchValue() != null && !queue.getString("name").contains(req.getSearchValue())) {
                continue;
            }
            RabbitMQInfo info = new RabbitMQInfo();
            info.setVhost(queue.getString("vhost"));
            info.setName(queue.getString("name"));
            info.setState(queue.getString("state"));
            info.setConsumers(queue.getInteger("consumers"));
            info.setReadyCount(queue.getInteger("messages_ready"));
            info.setUnackedCount(queue.getInteger("messages_unacknowledged"));
            info.setTotalCount(queue.getInteger("messages"));
            queues.add(info);
        }
        Comparator<RabbitMQInfo> order = Comparator.comparing(info -> (Comparable) BeanUtil.getFieldValue(info, req.getSortName()),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        queues.sort(req.isSortReverse() ? order.reversed() : order);
        return new PageInfo<>(queues);
    }

    private static String get(String path) {
        String url = "http://" + SystemSetting.getRealProperty("rabbitmq.addr", "127.0.0.1:15672") + path;
        try (HttpResponse response = HttpRequest.get(url)
                .basicAuth(SystemSetting.getRealProperty("rabbitmq.username", "guest"),
                        SystemSetting.getRealProperty("rabbitmq.password", "guest"))
                .timeout(10000).execute()) {
            if (!response.isOk()) {
                throw new IllegalStateException(url + " answered " + response.getStatus() + ": " + response.body());
            }
            return response.body();
        }
    }
}
