package weaver.monitor.rule.common.db;

import java.sql.Timestamp;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Writes the samples that servers report into the monitor's database.
 */
public class BaseDbService {

    private static final BaseDbService INSTANCE = new BaseDbService();

    public static BaseDbService getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public void insertDruidPoolInfo(DruidPoolInfo info, String serverId) {
        jdbcTemplate().update("insert into DRUID_POOL_INFO(INFO_TIME,NAME,ACTIVE_COUNT,INITIAL_SIZE,MAX_ACTIVE,SERVERID) values(?,?,?,?,?,?)",
                new Timestamp(System.currentTimeMillis()), info.getName(), info.getActiveCount(), info.getInitialSize(), info.getMaxActive(), serverId);
    }

    public void insertConcurrentInfo(ConcurrentInfo info, String serverId) {
        jdbcTemplate().update("insert into CONCURRENT_INFO(INFO_TIME,USER_THREAD_COUNT,WEAVER_THREAD_COUNT,IDLE_THREAD_COUNT,DEADLOCK_COUNT,THREAD_COUNT,SERVERID) values(?,?,?,?,?,?,?)",
                new Timestamp(info.getInfoTime().getTime()), info.getUserThreadCount(), info.getWeaverThreadCount(), info.getIdleThreadCount(),
                info.getDeadlockCount(), info.getThreadCount(), serverId);
    }

    public void insertMemInfo(MemInfo mem, String serverId) {
        jdbcTemplate().update("insert into JVM_MEM_INFO(INFO_TIME,T_USED,T_COMMITTED,MC,MU,OU,OC,YGC,FGC,SERVERID) values(?,?,?,?,?,?,?,?,?,?)",
                new Timestamp(mem.getCurrentTime()), mem.getTUsed(), mem.getTCommitted(), mem.getMc(), mem.getMu(),
                mem.getOu(), mem.getOc(), mem.getYgc(), mem.getFgc(), serverId);
    }
}
