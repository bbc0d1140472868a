/*
 * Scheduled rule that asks each local server of type E10_MICRO or ecology for its thread-pool data
 * over HTTP, saves every returned pool entry through BaseDbService and appends it as a
 * tab-separated row to a per-server file. process hands one task per server to an executor from
 * ExecutorFactory, then meets those tasks at a CyclicBarrier for at most five seconds. Tasks share
 * only the static baseDbService and REQUEST_CONFIG and call the static writePoolInfo directly.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.http.client.config.RequestConfig;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class ThreadPoolHandler extends CronScheduleRuleTemplate {
    /**
     * Quoted literals give rows like year-month-day hour:minute:second on a 24-hour clock.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";
    /**
     * 连接池表格分割符
     */
    private static String split = "\t";
    private static final BaseDbService baseDbService = BaseDbService.getInstance();
    private JdbcTemplate jdbcTemplate ;

    public ThreadPoolHandler(){
         jdbcTemplate=   SpringContextUtil.getBean(JdbcTemplate.class);
    }
    /**
     * Each limit is 10000 ms: connecting, leasing a pooled connection, and waiting between data
     * packets, so one request can outlast the 5-second barrier waits.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
                    .setConnectTimeout(10000)
                    .setConnectionRequestTimeout(10000)
                    .setSocketTimeout(10000).build();


        private static final String THREAD_URL = "/sapi/dynamic/common/config/thread";

    /**
     * 收集本地各服务的线程池信息
     */
    @Override
    public void process() {
        try {
            // Only servers whose type is exactly E10_MICRO or ecology are polled; equals is called
            // on the constants, so a null type is simply excluded.
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER)
                    .getLocalServerInfos().stream()
                    .filter(serverInfo -> {
                        return ("E10_MICRO".equals(serverInfo.getServertype()) || "ecology".equals(serverInfo.getServertype()));
                    }).collect(Collectors.toList());
            Executor executor = ExecutorFactory.getFixedThreadPool("local-passage", 10);
            // One party per server plus the calling thread, so the barrier trips when all tasks
            // and process have arrived; with no matching servers it has one party and process
            // passes straight through.
            final CyclicBarrier barrier = new CyclicBarrier(serverInfoList.size() + 1); //等待所有任务完成
            for (ServerInfo serverInfo : serverInfoList) {
                executor.execute(() -> {
                    try {
                        DruidPoolInfo poolInfo = null;
                        String url=serverInfo.getServerUrl() + THREAD_URL;
                        // A null response skips the server; the barrier is still reached through
                        // the finally block.
                        String resp = AppHttpClient.getInstance().httpGet(url, Const.UTF8_CHARSET, REQUEST_CONFIG);

                        if (resp != null) {
                            resp = resp.trim();
                            JSONObject jsonObject = JSON.parseObject(resp);

                            // The response must be an object whose data field is a JSON array; any
                            // other shape throws and is logged at debug level below. Each array
                            // element becomes one DruidPoolInfo.
                            List<Map<String, Object>> list = JSON.parseObject(((JSONArray)jsonObject.get("data")).toJSONString(), List.class);
                            for (int i = 0; i < list.size(); i++) {
                                poolInfo = DruidPoolInfo.mapToDruidPoolInfo(list.get(i));
                                String serverId = serverInfo.getId();
                                // 将数据插入数据库
                                baseDbService.insertDruidPoolInfo(poolInfo, serverId);
                                // 将数据写入文件
                                writePoolInfo(poolInfo, serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                            }
                        }
                    } catch (Throwable t) {
                        logger.debug("druid连接池收集异常", t);
                    } finally {
                        try {
                            // Awaiting in finally makes every task count as a party, success or
                            // failure. Once any party times out the barrier breaks, and later
                            // arrivals get BrokenBarrierException at once, which is ignored.
                            barrier.await(5, TimeUnit.SECONDS);
                        } catch (TimeoutException te) {
                            logger.error("获取代理druid连接池信息线程超时退出等待!{}", serverInfo.getIpPortServerName());
                        } catch (BrokenBarrierException e2) {

                        } catch (InterruptedException ie) {
                            logger.error("获取代理druid连接池信息线程中断退出等待!");
                        }
                    }
                });
            }
            try {
                // process returns when all tasks arrive or after five seconds; tasks still running
                // then carry on in the executor.
                barrier.await(5, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                logger.error("获取代理druid连接池信息线程超时退出等待!");
            } catch (BrokenBarrierException e) {

            } catch (InterruptedException ie) {
                logger.error("获取代理druid连接池信息线程中断退出等待!");
            }


        } catch (Throwable et) {

        }
    }

    /**
     * 数据写入本地文件的逻辑
     */
    public static void writePoolInfo(DruidPoolInfo ps, String ip, String servername) {
        FileWriter fw = null;
        try {
            // 得到系统的连接池信息文件，若不存在则创建
            File cFile = BaseConfig.getCurrentPoolInfoFile(ip, servername);
            Boolean createNewFile = false;
            if (!cFile.exists()) {
                cFile.createNewFile();
                // 新文件，增加表头
                createNewFile = true;
            }
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String dateStr = sdf.format(System.currentTimeMillis());
            // Append mode keeps earlier rows; the header is only written when the file was just
            // created.
            fw = new FileWriter(cFile, true);
            if (createNewFile) { // 设置表头
                // Header and data rows both have eleven tab-separated fields plus a trailing tab,
                // blank at positions 3, 8, 9 and 10. The data row puts e10 under ALIAS,
                // activeCount, initialSize and maxActive under ACTIVE, INITIALSIZE and MAX, the
                // server name under SERVED and the pool name under NAME.
                fw.append("ALIAS").append(split).append("INFO_TIME").append(split).append(split).append("ACTIVE").append(split).append("INITIALSIZE").append(split).append("MAX")
                        .append(split).append("SERVED").append(split).append(split).append(split).append(split).append("NAME").append(split);
                fw.append(SystemUtils.LINE_SEPARATOR);
            }
            // 写数据
            fw.append("e10").append(split).append(dateStr).append(split).append(split).append(ps.getActiveCount() + "").append(split).append(ps.getInitialSize() + "").append(split)
                    .append(ps.getMaxActive() + "").append(split).append(servername + "").append(split).append(split).append(split).append(split).append(ps.getName() + "").append(split);
            fw.append(SystemUtils.LINE_SEPARATOR);
        } catch (Exception e) {
            // Any failure, such as a file that cannot be created, ends the method without a row
            // and without reporting it.
            return;
        } finally {
            // closeQuietly accepts the null writer left when opening failed and swallows close
            // errors.
            IOUtils.closeQuietly(fw);
        }
    }


}
