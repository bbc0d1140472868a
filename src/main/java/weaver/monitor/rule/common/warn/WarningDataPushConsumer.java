/*
 * Drains queued warnings in an endless loop on one thread and sends each to the warning ways
 * configured on its option, throttling repeats by warn level. For each message, getCacheKey builds
 * a throttle key and filterSendWays keeps only the ways whose last send is old enough. run stamps
 * messageCache for those ways and hands each send to a small per-way pool, where sendMsg builds
 * the text and dispatches it. Weixin, sms, im and email go through built-in senders, and any other
 * way goes to a second-development class matched by its class name.
 */
package weaver.monitor.rule.common.warn;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayEmployee;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.ui.services.mc.MCHelper;
import weaver.monitor.rule.common.warn.context.WarnOptionSimpleContent;
import weaver.monitor.rule.secondev.common.SendMsgRs;
import weaver.monitor.rule.secondev.manager.SecondDevManager;
import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Only one instance exists, reached through getInstance; run is meant to be the body of a single
 * consumer thread.
 */
public class WarningDataPushConsumer extends WarningConsumer implements Runnable {

    private WarningDataPushConsumer() {

    }


    /**
     * Holder idiom: the JVM creates the instance lazily and only once, when getInstance first
     * touches this nested class.
     */
    private static class WarningDataPushConsumerHolder {
        private final static WarningDataPushConsumer HOLDER = new WarningDataPushConsumer();
    }

    public static WarningDataPushConsumer getInstance() {
        return WarningDataPushConsumerHolder.HOLDER;
    }

    /**
     * Last send time in millis, keyed by cacheKey + "_" + way id. The run loop writes it before
     * handing the send to a pool, so a repeat queued meanwhile is throttled; a failed weixin, sms,
     * im or email send removes it, so the next repeat is sent.
     */
    private static ConcurrentHashMap<String, Long> messageCache = new ConcurrentHashMap<>();

    /**
     * Looked up once from the Spring context when this class is initialized, so the context must
     * already hold the mapper by then.
     */
    private static MonitorDataSourceMapper monitorDataSourceMapper = SpringContextUtil.getBean(MonitorDataSourceMapper.class);

    public void run() {
        while (true) {
            try {
                // The 500 ms pause is only between drain passes; the inner loop empties the queue
                // without sleeping, and an interrupt is ignored.
                Thread.sleep(500);
            } catch (Exception e) {

            }
            WarnInfoDTO warnInfoDTO = WarningSharedResource.getMsg();
            while (warnInfoDTO != null) {
                try {
                    Long now = System.currentTimeMillis();
                    WarnOption warnOption = warnInfoDTO.getWarnOption();
                    String cacheKey = getCacheKey(warnInfoDTO, warnOption);
                    List<WarnWayInfo> sendWays = filterSendWays(warnInfoDTO, warnOption, cacheKey, now);
                    if (sendWays.size() > 0) {
                        WarningSharedResource.pushOp(warnInfoDTO);
                    }
                    // 如果是升级中的消息，则跳过不发送
                    if (SystemSetting.getProperty("warning.filter.upgrade", "0").equals("1") && warnInfoDTO.getWarnContent().contains("升级中")) {
                        logger.info("升级中消息不发送：{}", warnInfoDTO);
                        continue;
                    }
                    for (WarnWayInfo warnWay : sendWays) {
                        ExecutorService executorService = ExecutorFactory.getFixedDiscardPolicyThreadPool("ww-" + warnWay.getName(), 2);
                        // warnInfoDTO is reassigned in the finally block, so the lambda needs this
                        // effectively final copy.
                        WarnInfoDTO finalWarnInfoDTO = warnInfoDTO;
                        messageCache.put(cacheKey + "_" + warnWay.getId(), now);
                        executorService.execute(() -> {
                            try {
                                sendMsg(finalWarnInfoDTO, now, warnOption, cacheKey, warnWay);
                            } catch (Exception e) {
                                logger.error("推送消息失败01", e);
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.error("推送消息失败02", e);
                } finally {
                    // The next message is fetched here so that the continue for upgrade messages
                    // and any exception still advance the queue instead of looping on the same
                    // item.
                    warnInfoDTO = WarningSharedResource.getMsg();
                }
            }
        }
    }

    /**
     * Runs on a pool thread, so several ways for one warning may send concurrently and share
     * messageCache.
     */
    private void sendMsg(WarnInfoDTO warnInfoDTO, Long now, WarnOption warnOption, String cacheKey, WarnWayInfo warnWay) {
        // 推送消息并重置计时
        messageCache.put(cacheKey + "_" + warnWay.getId(), now);
        MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
        // Text is "shortName,content"; for example, the name 服务器cpu使用率(%) and the content X give
        // cpu使用率(%),X.
        String message = WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "," + warnInfoDTO.getWarnContent();
        if (ContainerUtil.isNewContainerDeploy() && warnInfoDTO.getServerInfo() != null && StringUtils.isNotBlank(warnInfoDTO.getServerInfo().getId())) {
            // 替换成机器名称
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warnInfoDTO.getServerInfo().getId());
            if (!serverInfos.isEmpty()) {
                // Only the first server info with this id is used to swap the ip:port in the text
                // for its machine name.
                message = IPUtil.replaceIpPort(message, serverInfos.get(0).getMachineInfo().getMachineName());
            }
        }

        // For result types above 1 the text is reset to the raw content, which drops the name
        // prefix and any machine-name replacement made above.
        if (monitorDataSource.getResultType() > 1) {
            message = warnInfoDTO.getWarnContent();
        }

        //告警类型
        String type = warnInfoDTO.getWarnOption().getId();
        String filterKey = getFilterKey(warnWay.getId(), warnInfoDTO, warnOption, type);
        logger.info("消息："+message);
        if ("weixin_way".equals(warnWay.getName())) {
            try {
                String result = sentMessage.message(warnInfoDTO.getIp(), message, type, filterKey
                        , warnInfoDTO.getWarnLevel(), warnInfoDTO.getServerInfo() == null ? null : warnInfoDTO.getServerInfo().getId());

                logger.info(warnWay.getName() + "推送结果：" + result);
            } catch (Throwable t) {
                logger.error("告警事件 event 推送异常", t);
                // The two-argument remove deletes the entry only if it still holds this send's
                // time, so a newer stamp from a later send is kept.
                messageCache.remove(cacheKey + "_" + warnWay.getId(), now);
            }
        } else if ("sms_way".equals(warnWay.getName()) || "im_way".equals(warnWay.getName()) || "email_way".equals(warnWay.getName())) {
            // Only employees that are enabled for this way are passed as recipients.
            List<WarnWayEmployee> warnWayEmployees = warnWayEmployeeMapper.selectList(new LambdaQueryWrapper<WarnWayEmployee>()
                    .eq(WarnWayEmployee::getWarnWayId, warnWay.getId())
                    .eq(WarnWayEmployee::getEnable, 1)
            );
            try {
                MCHelper.SendMsgRs result = MCHelper.sendMessage(warnInfoDTO.getIp(), warnInfoDTO.getWarnOption().getWarnName(), message, type, filterKey
                        , new ArrayList<Integer>() {{
                            add(MCHelper.getWarnWayMapMCParames(warnWay.getId()));
                        }}, warnWayEmployees);
                logger.info(warnWay.getName() + "推送结果：" + result);
            } catch (Throwable t) {
                logger.error("告警事件 event 推送异常", t);
                messageCache.remove(cacheKey + "_" + warnWay.getId(), now);
            }
        } else { //支持二开消息渠道
            if (StringUtils.isNotBlank(warnWay.getClassName())) {
                try {
                    List<SecondevJarParseResult> secondevJarParseResults = SecondDevManager.getAllWarnWay();
                    // Class names are compared without regard to case, and only the first match is
                    // used; with no match nothing is sent and nothing is logged.
                    List<SecondevJarParseResult> findResults = secondevJarParseResults.stream().filter(secondevJarParseResult -> StringUtils.equalsIgnoreCase(secondevJarParseResult.getMainClasses().getName(), warnWay.getClassName())).collect(Collectors.toList());
                    if (findResults.size() > 0) {
                        SecondevJarParseResult find = findResults.get(0);
                        SendMsgRs sendMsgRs = find.getWarnWayInstance().sendMessage(warnInfoDTO.getIp(), warnInfoDTO.getWarnOption().getWarnName(), message, type);
                        logger.info("二开消息" + warnWay.getName() + "推送结果：" + sendMsgRs);
                    }
                } catch (Throwable t) {
                    // Unlike the built-in ways, a failure here leaves the cache stamp in place, so
                    // the next repeat is still throttled.
                    logger.error("二开消息 event 推送异常", t);
                }
            }
        }
    }

    /**
     * Categories 1, 3 and 4 key by the option id plus the server's ipPortServer, and the others by
     * the option id plus the warning ip. For result type 3 the content is appended too, so each
     * distinct message is throttled on its own.
     */
    private static String getCacheKey(WarnInfoDTO warnInfoDTO, WarnOption warnOption) {
        Integer resultType = monitorDataSourceMapper.selectById(warnOption.getDatasourceId()).getResultType();
        String cacheKey = "";
        if (warnOption.getCategory() == 1 || warnOption.getCategory() == 4 || warnOption.getCategory() == 3) {//应用、系统、流程守护
            cacheKey = warnOption.getId() + warnInfoDTO.getServerInfo().getIpPortServer();
        } else {
            cacheKey = warnOption.getId() + warnInfoDTO.getIp();
        }
        if (resultType.equals(3)) {//模板告警
            cacheKey += warnInfoDTO.getWarnContent();
        }
        return cacheKey;
    }

    private List<WarnWayInfo> filterSendWays(WarnInfoDTO warnInfoDTO, WarnOption warnOption, String cacheKey, Long now) {
        List<WarnWayInfo> sendWays = new ArrayList<>();
        // The option holds way ids as one comma-separated string; the split ids feed the IN query
        // below.
        List<String> ways = new ArrayList(Arrays.asList(warnOption.getWarnWayId().split(",")));
        List<WarnWayInfo> warnWays = warnWayMapper.selectList(new LambdaQueryWrapper<WarnWayInfo>().in(WarnWayInfo::getId, ways));
        for (WarnWayInfo warnWay : warnWays) {
            String cacheWayKey = cacheKey + "_" + warnWay.getId();
            Long lastTime = messageCache.get(cacheWayKey);
            if (lastTime != null) {
                // The 10000 ms slack lets a send through slightly early: with a high frequency of
                // 60 and a last send 55 s ago, the interval is 55000 + 10000 = 65000, which is
                // over 60000, so the way is kept.
                Long interval = now - lastTime + 10000;
                Long highFrequency = warnOption.getHighFrequency();
                Long middleFrequency = warnOption.getMiddleFrequency();
                Long lowFrequency = warnOption.getLowFrequency();


                // 按告警级别对应的发送频率过滤重复告警
                if (warnInfoDTO.getWarnLevel() == WarnLevel.HIGH && (highFrequency == null || interval > highFrequency * 1000)) {
                    sendWays.add(warnWay);
                } else if (warnInfoDTO.getWarnLevel() == WarnLevel.MID && (middleFrequency == null || interval > middleFrequency * 1000)) {
                    sendWays.add(warnWay);
                } else if (warnInfoDTO.getWarnLevel() == WarnLevel.LOW && (lowFrequency == null || interval > lowFrequency * 1000)) {
                    sendWays.add(warnWay);
                }
            } else {
                // A way with no stamp has never sent for this key, or its last built-in send
                // failed, so it is always kept.
                sendWays.add(warnWay);
            }
        }
        return sendWays;
    }

    /**
     * Builds the filterKey passed to the built-in senders: type + ipPortServerName for categories
     * 1, 3 and 4 when server info is present, type + ip for category 2, and then "_" + the way id
     * in every case.
     */
    private static String getFilterKey(String warnWayId, WarnInfoDTO warnInfoDTO, WarnOption warnOption, String type) {
        String filterKey = type;
        if (warnOption.getCategory() != null && (warnOption.getCategory() == 1 || warnOption.getCategory() == 3 || warnOption.getCategory() == 4) && warnInfoDTO.getServerInfo() != null) { //应用、流程守护、系统告警
            filterKey = filterKey + warnInfoDTO.getServerInfo().getIpPortServerName();
        }
        if (warnOption.getCategory() != null && warnOption.getCategory() == 2) { //数据库告警
            filterKey = filterKey + warnInfoDTO.getIp();
        }
        filterKey = filterKey + "_" + warnWayId;

        return filterKey;
    }

}
