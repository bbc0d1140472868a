package weaver.monitor.rule.common.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.dfault.warn.WarnData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 * Runs the check of every enabled warning option, on each enabled machine or each server as its
 * data source asks, and queues what they find for WarningDataPushConsumer.
 */
public class WarningRule extends CronScheduleRuleTemplate {

    public static final String MACHINE_ID = "machine_id";

    private final Map<String, WarnData> checks = new ConcurrentHashMap<>();

    @Override
    public void process() {
        MonitorDataSourceMapper monitorDataSourceMapper = SpringContextUtil.getBean(MonitorDataSourceMapper.class);
        for (WarnOption warnOption : SpringContextUtil.getBean(WarnOptionMapper.class)
                .selectList(new LambdaQueryWrapper<WarnOption>().eq(WarnOption::getEnable, 1))) {
            MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
            if (monitorDataSource == null) {
                logger.error("warning {} has no data source {}", warnOption.getWarnName(), warnOption.getDatasourceId());
                continue;
            }
            if (MACHINE_ID.equals(monitorDataSource.getConditionFields())) {
                for (MachineInfo machineInfo : MachineInfoManager.getInstance().getEnableMachineInfo()) {
                    check(warnOption, monitorDataSource, machineInfo.getId(), machineInfo.getIp(), null);
                }
            } else {
                for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
                    check(warnOption, monitorDataSource, serverInfo.getId(), null, serverInfo);
                }
            }
        }
    }

    private void check(WarnOption warnOption, MonitorDataSource monitorDataSource, String id, String ip, ServerInfo serverInfo) {
        try {
            WarnData check = checks.computeIfAbsent(monitorDataSource.getClassName(), WarningRule::newCheck);
            Map<String, Object> conditions = new HashMap<>();
            conditions.put(monitorDataSource.getConditionFields(), id);
            WarnRawDataList data = check.getData(monitorDataSource, conditions);
            if (data == null) {
                return;
            }
            if (serverInfo != null) {
                ip = serverInfo.getMachineInfo().getIp();
            }
            String target = serverInfo == null ? ip : serverInfo.getIpPortServerName();
            for (Object value : data) {
                WarnInfoDTO warnInfoDTO = toWarning(warnOption, monitorDataSource.getResultType(), value, target);
                if (warnInfoDTO != null) {
                    warnInfoDTO.setIp(ip);
                    warnInfoDTO.setServerInfo(serverInfo);
                    WarningSharedResource.putMsg(warnInfoDTO);
                }
            }
        } catch (Exception e) {
            logger.error("warning {} failed on {}", warnOption.getWarnName(), id, e);
        }
    }

    /**
     * The warning a value makes, or null when it makes none: yes (type 1), a number over a
     * threshold (type 2, the highest level it passes), or a text (type 3).
     */
    private static WarnInfoDTO toWarning(WarnOption warnOption, Integer resultType, Object value, String target) {
        WarnInfoDTO warnInfoDTO = new WarnInfoDTO();
        warnInfoDTO.setWarnOption(warnOption);
        if (Integer.valueOf(1).equals(resultType) && Boolean.TRUE.equals(value)) {
            warnInfoDTO.setWarnLevel(WarnLevel.HIGH);
            warnInfoDTO.setWarnContent(target);
        } else if (Integer.valueOf(2).equals(resultType) && value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (over(number, warnOption.getHighThreshold())) {
                warnInfoDTO.setWarnLevel(WarnLevel.HIGH);
            } else if (over(number, warnOption.getMiddleThreshold())) {
                warnInfoDTO.setWarnLevel(WarnLevel.MID);
            } else if (over(number, warnOption.getLowThreshold())) {
                warnInfoDTO.setWarnLevel(WarnLevel.LOW);
            } else {
                return null;
            }
            warnInfoDTO.setWarnContent(target + "," + warnOption.getWarnName() + ":" + String.format("%.2f", number));
        } else if (Integer.valueOf(3).equals(resultType) && value instanceof String && StringUtils.isNotBlank((String) value)) {
            warnInfoDTO.setWarnLevel(WarnLevel.HIGH);
            warnInfoDTO.setWarnContent(target + "," + value);
        } else {
            return null;
        }
        return warnInfoDTO;
    }

    private static boolean over(double number, Double threshold) {
        return threshold != null && number > threshold;
    }

    private static WarnData newCheck(String className) {
        try {
            return (WarnData) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no warning check " + className, e);
        }
    }
}
