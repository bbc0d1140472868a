/*
 * Decides whether a server's JVM looks out of memory. It reads the last minute of JVM_MEM_INFO
 * samples for the server's SERVERID and returns a true or false WarnRawDataList. isG1 looks up the
 * server's OS process through Oshi and picks the rule: G1 servers are judged by young collections
 * against the configurable g1Threshold, others by full collections against a fixed 0.96. Either
 * way, at least two collections must occur in the window and every sample's OU/OC ratio must
 * exceed the threshold.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 * 判断JVM发生OOM的基准线
 */
public class JvmOOMWarning implements WarnData {


    private static Map<String, Integer> count = new HashMap<>();
    /**
     * Resolved once from the Spring context when the class is first loaded, so the context must be
     * up before this class is used.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil
            .getBean(JdbcTemplate.class);

    private static final Logger logger = Logger.getLogger(JvmOOMWarning.class);
    private static Map<String, Long> g1OOMTimeCache = new HashMap<>();

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource,
                                   Map<String, Object> conditions) {
        // Only the first ServerInfo for the id is used; this lookup and the query below sit
        // outside the try, so their failures reach the caller instead of yielding false.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        // weaver-im 不做此检测
        if (serverInfo.getServerName().equals("weaver-im")) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        String sql = "select FGC,INFO_TIME,OU,OC,YGC from JVM_MEM_INFO where INFO_TIME > ? AND SERVERID=? order by INFO_TIME asc";
        long currentTime = System.currentTimeMillis();
        // The window starts 60000 ms before now, formatted as a date-time string compared with
        // INFO_TIME; rows come back oldest first, so the first and last rows bound the window.
        String startTime = DateUtil.format(new Date(currentTime - 60000),
                "yyyy'-'MM'-'dd' 'HH:mm:ss");
        List<Map<String, Object>> fgcs = jdbcTemplate.queryForList(sql, startTime, serverInfo.getId());
        try {
            if (fgcs.size() == 0) {
                logger.error("服务{}未查询到jvm数据，告警跳过", serverInfo.getIpPortServerName());
                return WarnRawDataList.newWarnRawDataList(false);
            }

            // 区分是否为g1，g1不采集fgc，使用ygc，ou和oc数据计算
            boolean isG1 = isG1(serverInfo);
            // g1需要1分钟内至少2次ygc，且每条记录ou占比都超过阈值才视为异常
            if (isG1) {
                double threshold = Double.parseDouble(SystemSetting.getProperty("g1Threshold", "0.95"));
                // YGC is a running counter, so last minus first is the number of young collections
                // in the window: 100 then 103 gives 3, which passes; a missing value parses as
                // "null" and throws, and the catch turns that into false.
                int ygcStart = Integer.parseInt(fgcs.get(0).get("YGC") + "");
                int ygcEnd = Integer.parseInt(fgcs.get(fgcs.size() - 1).get("YGC") + "");
                if (ygcEnd - ygcStart >= 2) {
                    int OOMcount = 0;
                    for (Map<String, Object> fgc : fgcs) {
                        // With the default 0.95, OU 960 over OC 1000 is 0.96 and counts; one
                        // sample at 0.90 keeps the count below the row total, so no warning is
                        // raised.
                        double op = Double.parseDouble(fgc.get("OU") + "") / Double.parseDouble(fgc.get("OC") + "");
                        if (op > threshold) {
                            OOMcount++;
                        }
                    }
                    if (OOMcount == fgcs.size()) {
                        return WarnRawDataList.newWarnRawDataList(true);
                    }
                }
                return WarnRawDataList.newWarnRawDataList(false);

            }
            {
                // Reached only for non-G1 collectors, since the G1 branch always returns; the
                // counter logic is the same but uses FGC.
                int fgcStart = Integer.parseInt(fgcs.get(0).get("FGC") + "");
                int fgcEnd = Integer.parseInt(fgcs.get(fgcs.size() - 1).get("FGC") + "");
                if (fgcEnd - fgcStart >= 2) {// 1分钟内出现至少2次fgc，计算OU/OC是否都超过96%，如果都超过了，那么则产生告警
                    int OOMcount = 0;
                    for (Map<String, Object> fgc : fgcs) {
                        double op = Double.parseDouble(fgc.get("OU") + "") / Double.parseDouble(fgc.get("OC") + "");
                        // Strictly greater: a sample at exactly 0.96 does not count.
                        if (op > 0.96) {
                            OOMcount++;
                        }
                    }
                    if (OOMcount == fgcs.size()) {
                        return WarnRawDataList.newWarnRawDataList(true);
                    }
                }
            }

        } catch (Exception e) {
            logger.error("内存溢出告警检查异常",e);
        }
        return WarnRawDataList.newWarnRawDataList(false);
    }

    /**
     * Returns true only when the server's process, matched by pid in the machine's Oshi process
     * list, has a command line containing UseG1GC as a plain substring; an unmatched pid or a
     * blank command line gives false.
     */
    private static boolean isG1(ServerInfo serverInfo) throws RobotStatusException {

        List<OSProcessSimple> osProcessSimples = OshiScanHelper.getOsProcesses(serverInfo.getMachineInfo());
        List<OSProcessSimple> findOsProcess = osProcessSimples.stream().filter(osProcessSimple -> osProcessSimple.getProcessID().equals(serverInfo.getPid())).collect(Collectors.toList());
        if (findOsProcess.size() == 0) {
            logger.error("{}为找到服务进程信息，默认非G1回收器", serverInfo.getIpPortServerName());
            return false;
        }
        OSProcessSimple serverOsProcess = findOsProcess.get(0);
        if (StringUtils.isNotBlank(serverOsProcess.getCommandLine())) {
            return serverOsProcess.getCommandLine().contains("UseG1GC");
        }
        return false;
    }
}
