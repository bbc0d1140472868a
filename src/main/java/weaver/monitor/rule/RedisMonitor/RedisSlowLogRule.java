/*
 * Reads a Redis server's recent slowlog entries and writes them as tab-separated lines to a log
 * file grouped by server and by day under the web app root. process() is empty, so nothing runs on
 * the schedule; slowLogGet must be called directly with the connection details.
 */
package weaver.monitor.rule.RedisMonitor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.util.Slowlog;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RedisUtil;

@Deprecated
public class RedisSlowLogRule  extends CronScheduleRuleTemplate {
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Names each file by time of day, so calls made in different seconds of a day get separate
     * files.
     */
    private SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("HHmmss");
    @Override
    public void process() {

    }


    /**
     * 慢日志get方式，写入按日期分目录的日志文件
     */
    public void slowLogGet(String ip, int port, String paw, String redisName) {
        // Failures are only printed and never reach the caller.
        try {
            Jedis jedis = RedisUtil.getInstance().getCli_pool(ip, port, paw);
            // Without a client, no file is written.
            if (jedis == null)
                return;
            // Only the latest 100 slowlog entries are fetched per call.
            List<Slowlog> slowlogs;
            try {
                slowlogs = jedis.slowlogGet(100L);
            } finally {
                // Closing in finally returns the client even when slowlogGet throws, and before
                // the slower formatting and file write.
                jedis.close();
            }
            // total is never filled here; only outlist gets lines.
            List<String> total = new ArrayList<>();
            List<String> outlist = new ArrayList<>();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Slowlog slowlog : slowlogs) {
                // Slowlog timestamps are in seconds and the formatter expects milliseconds, e.g.
                // 1700000000 becomes 1700000000000.
                long timeStamp = slowlog.getTimeStamp() * 1000L;
                String time = formatter.format(timeStamp);
                // Each line holds the time, entry id, execution time in microseconds and the
                // command arguments.
                outlist.add(time + "\t" + slowlog.getId() + "\t耗时:" + slowlog.getExecutionTime() + "μs" + "\t" + slowlog.getArgs());
            }
            // Path shape:
            // <root>/data/database/RedisSlowlog/<ip>_<port>/<yyyy-MM-dd>/RedisSlowLog_<HHmmss>.log.
            FileUtil.writeListToFile(outlist,total, RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "database" + File.separator + "RedisSlowlog" + File.separator+ip+"_"+port + File.separator + simpleDateFormat.format(System.currentTimeMillis()) + File.separator + "RedisSlowLog_" + simpleDateFormat1.format(System.currentTimeMillis())+".log");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
