/*
 * Backs a warning-center UI: create, edit, toggle, delete and paged search of warn options,
 * listing of data sources and warn ways, a warning-setting update, and delivery of alerts pushed
 * in from other sources. One lazily built singleton holds MyBatis-Plus mappers taken from the
 * Spring context, and the methods query through them directly with no shared state beyond two
 * reflective caches. A warn option keeps its warn way ids as one comma-joined column, so the read
 * paths split that column and run a second query to wrap each option in a WarnOptionDto with its
 * data source and ways. pushOtherMsg sends one alert through every stored warn way, choosing the
 * channel by the way's name or class name. It may first ask matching servers for thread-log output
 * through a service loaded by reflection.
 */
package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.WaringSetting;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayEmployee;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.mapper.WaringSettingMapper;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.mapper.WarnWayEmployeeMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.common.ui.dto.WarnOptionDto;
import weaver.monitor.rule.common.ui.services.mc.MCHelper;
import weaver.monitor.rule.common.ui.vo.wc.OtherMsgPacket;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.rule.secondev.common.SendMsgRs;
import weaver.monitor.rule.secondev.manager.SecondDevManager;
import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class WarnCenterService {

    private static Logger logger = Logger.getLogger(WarnCenterService.class);

    private WarnOptionMapper warnOptionMapper;
    private MonitorDataSourceMapper monitorDataSourceMapper;
    private WarnWayMapper warnWayMapper;

    /**
     * Path of the properties file that chooseMonitorDataSource reads, keyed by data source name,
     * under the monitor app config directory.
     */
    private static final String DEFAULT_WARN_CATEGORY_PROP = RuntimeUtil.getMonitorAppConf() + File.separator + "defaultWarnCategory.properties";

    private WaringSettingMapper waringSettingMapper;


    /**
     * Writes all five columns unconditionally for the row with the given id, so a null field in
     * the argument is written as null. It returns true even when no row matched the id.
     */
    public Boolean updateWaringSetting(WaringSetting waringSetting) {
        waringSettingMapper.update(null, Wrappers.<WaringSetting>lambdaUpdate()
                .set(WaringSetting::getAutoRestart, waringSetting.getAutoRestart())
                .set(WaringSetting::getMixNode, waringSetting.getMixNode())
                .set(WaringSetting::getRuntime, waringSetting.getRuntime())
                .set(WaringSetting::getOpenStatus, waringSetting.getOpenStatus())
                .set(WaringSetting::getRuntimeNum, waringSetting.getRuntimeNum())
                .eq(WaringSetting::getId, waringSetting.getId()));
        return true;
    }

    /**
     * The JVM builds the instance once, when getInstance first touches this holder class, so the
     * mapper lookups in the constructor run on that first call.
     */
    private static final class WarnCenterServiceHolder {
        private static final WarnCenterService WARN_CENTER_SERVICE = new WarnCenterService();
    }

    public static WarnCenterService getInstance() {
        return WarnCenterServiceHolder.WARN_CENTER_SERVICE;
    }

    /**
     * Mappers are fetched once here and kept for the singleton's lifetime. warnWayEmployeeMapper
     * is set by its field initializer, which runs before this body.
     */
    private WarnCenterService() {
        warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);
        monitorDataSourceMapper = SpringContextUtil.getBean(MonitorDataSourceMapper.class);
        warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);
        waringSettingMapper = SpringContextUtil.getBean(WaringSettingMapper.class);
    }

    /**
     * Each non-deleted option costs two extra queries. A way column of "a,b" becomes an IN query
     * for ids a and b.
     */
    public List<WarnOptionDto> queryAllWarnOptions() {
        List<WarnOptionDto> rs = new ArrayList<>();
        List<WarnOption> daoRs = warnOptionMapper.selectList(new LambdaQueryWrapper<WarnOption>().eq(WarnOption::getDeleted, 0));
        for (WarnOption warnOption : daoRs) {
            List<String> ways = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(",")));
            WarnOptionDto warnOptionDto = new WarnOptionDto(warnOption);
            warnOptionDto.setMonitorDataSource(monitorDataSourceMapper.selectById(warnOption.getDatasourceId()));
            warnOptionDto.setWarnWay(warnWayMapper.selectList(new LambdaQueryWrapper<WarnWayInfo>().in(WarnWayInfo::getId, ways)));
            rs.add(warnOptionDto);
        }
        return rs;
    }

    public WarnOption queryWarnOptionById(String id) {
        return warnOptionMapper.selectById(id);
    }

    /**
     * Any id already on the argument is replaced by a fresh UUID. The create and modify times are
     * set from two separate Date calls. The method reports success when the insert affected at
     * least one row.
     */
    public boolean addWarnOption(WarnOption warnOption) {
        warnOption.setId(UUID.randomUUID().toString());
        warnOption.setModifyTime(new Date());
        warnOption.setCreateTime(new Date());

        int sqlRs = warnOptionMapper.insert(warnOption);

        return sqlRs > 0;
    }

    /**
     * Every edit through here sets def to 0 before updating by primary key, so an edited option is
     * no longer marked as a default.
     */
    public boolean changeWarnOption(WarnOption warnOption) {
        warnOption.setDef(0);
        warnOption.setModifyTime(new Date());

        int sqlRs = warnOptionMapper.updateById(warnOption);

        return sqlRs > 0;
    }

    /**
     * ids is comma-separated and each id gets its own update, setting only enable and modifyTime.
     * The result reflects only the last id: for "a,b" where a updates and b matches nothing, it
     * returns false.
     */
    public boolean turnOnWarnOption(String ids) {
        int sqlRs = 0;
        for (String id : ids.split(",")) {
            UpdateWrapper<WarnOption> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", id);

            WarnOption warnOption = new WarnOption();
            warnOption.setEnable(1);
            warnOption.setModifyTime(new Date());

            sqlRs = warnOptionMapper.update(warnOption, updateWrapper);
        }

        return sqlRs > 0;
    }

    /**
     * Mirror of turnOnWarnOption with enable set to 0. The returned flag likewise depends only on
     * the last id's update.
     */
    public boolean turnOffWarnOption(String ids) {
        int sqlRs = 0;
        for (String id : ids.split(",")) {
            UpdateWrapper<WarnOption> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", id);

            WarnOption warnOption = new WarnOption();
            warnOption.setEnable(0);
            warnOption.setModifyTime(new Date());

            sqlRs = warnOptionMapper.update(warnOption, updateWrapper);
        }

        return sqlRs > 0;
    }

    /**
     * Runs one delete per comma-separated id. As in the toggles, the return value reflects only
     * the last id's delete.
     */
    public boolean deleteWarnOption(String ids) {
        int sqlRs = 0;
        for (String id : ids.split(",")) {
            UpdateWrapper<WarnOption> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", id);
            sqlRs = warnOptionMapper.delete(updateWrapper);
        }

        return sqlRs > 0;
    }

    /**
     * Only data sources with enable = 1 are returned.
     */
    public List<MonitorDataSource> queryAllMonitorDataSources() {
        QueryWrapper<MonitorDataSource> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("enable", 1);
        return monitorDataSourceMapper.selectList(queryWrapper);
    }

    /**
     * 根据注册中心id选择相对应的动态品类id
     */
    public Object chooseMonitorDataSource(String id) {
        // The data source's name is the key into the default-category properties, which are loaded
        // from the file on each call. The result is the mapped category string, or null when the
        // name has no entry.
        MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(id);

        return PropUtil.getProperties(new File(DEFAULT_WARN_CATEGORY_PROP)).getProperty(monitorDataSource.getDatasourceName());
    }

    public List<WarnWayInfo> queryAllWarnWay() {
        // All ways are kept except second-dev ones, whose name starts with "class" and whose class
        // is in the secondDev warn package. Those are dropped when Class.forName cannot find the
        // class, which hides ways whose jar is not loaded. Class.forName also initializes any
        // class it finds.
        List<WarnWayInfo> warnWays = warnWayMapper.selectList(null);
        warnWays = warnWays.stream().filter(warnWay -> {
            if (warnWay.getName().startsWith("class") && warnWay.getClassName().startsWith("weaver.monitor.secondDev.warn.")) {
                try {
                    Class.forName(warnWay.getClassName());
                } catch (ClassNotFoundException e) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        return warnWays;
    }

    public IPage<WarnOption> queryWarnOptions(Map<String, Object> requestBody) {
        // The body's values are cast directly, so enable, page and rows must arrive as Integer and
        // category and warnWay as String.
        Integer enable = (Integer) requestBody.get("enable");
        String category = (String) requestBody.get("category");
        String warnWay = (String) requestBody.get("warnWay");
        Integer page = (Integer)requestBody.get("page");
        Integer rows = (Integer)requestBody.get("rows");
        

        // An empty category filter yields null rather than an empty page.
        if(StringUtils.isEmpty(category)) {
            return null;
        }

        IPage<WarnOption> warnOptionIPage = new Page<>(page, rows);
        List<String> categoryList = new ArrayList<>(Arrays.asList(category.split(",")));
        // Selecting category "1" also includes category "4": "1,2" becomes [1, 2, 4].
        if (categoryList.contains("1")) {
            categoryList.add("4");
        }

        List<String> warnWayList = new ArrayList<>(Arrays.asList(warnWay.split(",")));

        IPage<WarnOption> daoRs = warnOptionMapper.selectPage(warnOptionIPage, new LambdaQueryWrapper<WarnOption>()
                .in(WarnOption::getCategory, categoryList)
                .and(
                    warnOptionLambdaQueryWrapper -> {
                        // Each way adds an OR'd match of a whole element of the comma-joined id
                        // column. Grouping the ORs inside and(...) keeps them from bypassing the
                        // category, enable and deleted conditions.
                        for (String way : warnWayList) {
                            // The four forms together match only a whole element: way "b" matches
                            // "b", "b,c", "a,b" and "a,b,c" but not "bb" or "ab,c".
                            warnOptionLambdaQueryWrapper.or(w -> w.eq(WarnOption::getWarnWayId, way)
                                    .or().likeRight(WarnOption::getWarnWayId, way + ",")
                                    .or().likeLeft(WarnOption::getWarnWayId, "," + way)
                                    .or().like(WarnOption::getWarnWayId, "," + way + ","));
                        }
                    }
                )
                .eq(WarnOption::getEnable, enable)
                .eq(WarnOption::getDeleted, 0)
                .orderByDesc(WarnOption::getCreateTime)
        );

        // Page totals from the query are kept and only the records are swapped for WarnOptionDto
        // copies. Each DTO adds its data source and its ways split from the comma-joined id
        // column.
        List<WarnOption> rsList = new ArrayList<>();
        for (WarnOption warnOption : daoRs.getRecords()) {
            WarnOptionDto warnOptionDto = new WarnOptionDto(warnOption);
            warnOptionDto.setMonitorDataSource(monitorDataSourceMapper.selectById(warnOption.getDatasourceId()));
            warnOptionDto.setWarnWay(warnWayMapper.selectList(
                new LambdaQueryWrapper<WarnWayInfo>().in(WarnWayInfo::getId, new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(","))))
            ));
            rsList.add(warnOptionDto);
        }
        daoRs.setRecords(rsList);

        return daoRs;
    }

    /**
     * Set by a field initializer, which runs when the singleton is built, before the constructor
     * body.
     */
    protected WarnWayEmployeeMapper warnWayEmployeeMapper = SpringContextUtil.getBean(WarnWayEmployeeMapper.class);

    /**
     * Both are filled on the first successful outputThreadOperation call and reused by every later
     * call, so the class stays the one from the rule loader current at that time.
     */
    private static Class<?> scanCheckServiceClass = null;
    private static Method createJstakMethod = null;

    /**
     * 推送其他来源事件
     * @param otherMsgPacket
     */
    public Map<String, String> pushOtherMsg(OtherMsgPacket otherMsgPacket) {
        Map<String, String> rs = new HashMap<>();
        String type = otherMsgPacket.getWarnTitle();
        String filterKey = otherMsgPacket.getWarnTitle();
        String ip = otherMsgPacket.getIp();
        String message = otherMsgPacket.getWarnInfo();
        Integer eventLevelNum = otherMsgPacket.getWarnLevel();

        // This runs before the enable switch is checked, so thread logs can still be produced when
        // pushing is disabled.
        if (otherMsgPacket.getOutputThreadLog()) {
            outputThreadOperation(ip, otherMsgPacket.getServerName());
        }

        // Any setting value other than "0", including an absent setting (default "1"), leaves
        // pushing on.
        if (SystemSetting.getProperty("warn.other.push.enable", "1").equals("0")) {
            rs.put("error", "运维平台接收外部推送告警关闭");
            return rs;
        }

        // Every stored warn way is tried, with no enable filter here. Each channel's failure is
        // caught, so one channel cannot stop the rest.
        List<WarnWayInfo> warnWays = warnWayMapper.selectList(null);

        for (WarnWayInfo warnWay : warnWays) {
            if ("weixin_way".equals(warnWay.getName())) {
                try {
                    String result = SentMessage.getInstance().message(ip, message, type, filterKey, WarnLevel.of(eventLevelNum));
                    logger.info(warnWay.getName() + "推送结果：" + result);
                    rs.put(warnWay.getName(), String.valueOf(result));
                } catch (Throwable t) {
                    rs.put(warnWay.getName(), String.valueOf(t.getMessage()));
                    logger.info("告警事件 event 推送异常, errMsg: {}", t.getMessage());
                }
                continue;
            } else if ("sms_way".equals(warnWay.getName()) || "im_way".equals(warnWay.getName()) || "email_way".equals(warnWay.getName())) {
                // Recipients are the enabled employees linked to this way. The way id is mapped to
                // a single MC channel parameter for the send.
                List<WarnWayEmployee> warnWayEmployees = warnWayEmployeeMapper.selectList(
                        new LambdaQueryWrapper<WarnWayEmployee>().eq(WarnWayEmployee::getWarnWayId, warnWay.getId()).eq(WarnWayEmployee::getEnable, 1));
                try {
                    MCHelper.SendMsgRs result = MCHelper.sendMessage(ip, type, message, type, filterKey,
                            new ArrayList<Integer>() {{
                                add(MCHelper.getWarnWayMapMCParames(warnWay.getId()));
                            }},
                            warnWayEmployees
                    );
                    rs.put(warnWay.getName(), String.valueOf(result.getMsg()));
                    logger.info(warnWay.getName() + "推送结果：" + result);
                } catch (Throwable t) {
                    // A failure here is logged and its message put in the result map, like the
                    // weixin branch.
                    rs.put(warnWay.getName(), String.valueOf(t.getMessage()));
                    logger.info("告警事件 event 推送异常, errMsg: {}", t.getMessage());
                }

            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(warnWay.getClassName())) {
                // Other ways are matched by class name, case-insensitively, against the main
                // classes of the parsed second-dev jars, and the first match sends the message.
                // With no match, the way gets no entry in the result map.
                try {
                    List<SecondevJarParseResult> secondevJarParseResults = SecondDevManager.getAllWarnWay();
                    List<SecondevJarParseResult> findResults = secondevJarParseResults.stream().filter(secondevJarParseResult ->
                            org.apache.commons.lang3.StringUtils.equalsIgnoreCase(secondevJarParseResult.getMainClasses().getName(), warnWay.getClassName())
                    ).collect(Collectors.toList());
                    if (findResults.size() > 0) {
                        SecondevJarParseResult find = findResults.get(0);
                        SendMsgRs sendMsgRs = find.getWarnWayInstance().sendMessage(ip, type, message, type);
                        rs.put(warnWay.getName(), String.valueOf(sendMsgRs.getMsg()));
                        logger.info("二开消息" + warnWay.getName() + "推送结果：" + sendMsgRs);
                    }
                } catch (Throwable t) {
                    logger.error("二开消息 event 推送异常", t);
                    rs.put(warnWay.getName(), String.valueOf(t.getMessage()));
                }
            }

        }

        return rs;
    }

    /**
     * Sends thread-log requests only to E10_MICRO servers that match both the pushed IP and the
     * exact server name, minus the listed non-Java services. A failure while loading the service
     * class is printed and swallowed, so alert delivery continues.
     */
    private void outputThreadOperation(String ip, String serverName) {
        // 根据IP和服务名匹配
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip).stream().filter(serverInfo -> serverInfo.getServerName().equals(serverName)).collect(Collectors.toList());
        serverInfos = serverInfos.stream().filter(serverInfo -> {
            return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(serverInfo.getServertype(), "E10_MICRO");
        }).filter(serverInfo -> {
            // 排除无法输出线程日志的非Java服务
            List<String> notJavaServers = new ArrayList<String>() {{
                add("ecode-ide");
                add("weaver-serverless");
                add("weaver-im");
                add("weaver-im-leveldb");
            }};
            return !notJavaServers.contains(serverInfo.getServerName());
        }).collect(Collectors.toList());

        // No qualifying server means nothing is loaded or invoked.
        if (serverInfos.size() == 0) return;

        String classname1 = "weaver.monitor.rule.common.scanRobot.ScanCheckService";

        try {

            if (scanCheckServiceClass == null) {
                // The class comes from the class loader of the latest "rule-ui" rule, not from
                // this class's own loader.
                scanCheckServiceClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname1);
            }

            if (createJstakMethod == null) {
                createJstakMethod = scanCheckServiceClass.getMethod("createJstak", ServerInfo.class);
            }

            // A fresh instance is made on every call, which needs a public no-argument constructor
            // on the loaded class.
            Object instance = scanCheckServiceClass.newInstance();
            for (ServerInfo serverInfo : serverInfos) {
                try {
                    // Each server is handled on its own, so an exception for one is logged and the
                    // loop goes on to the next.
                    createJstakMethod.invoke(instance, serverInfo);
                    logger.info("告警触发输出{}线程日志", serverInfo.getIpPortServerName());
                } catch (Exception e) {
                    logger.error("触发线程日志输出异常", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
