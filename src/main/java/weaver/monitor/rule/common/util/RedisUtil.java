package weaver.monitor.rule.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

import weaver.monitor.log.Logger;

/**
 * Connections to the Redis servers the monitor watches, one pool for each address.
 */
public class RedisUtil {

    private static final Logger logger = Logger.getLogger(RedisUtil.class);

    private static final RedisUtil INSTANCE = new RedisUtil();

    private final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

    public static RedisUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A client from the pool of that address, to be closed after use; null when the server can't be
     * reached.
     */
    public Jedis getCli_pool(String ip, int port, String password) {
        JedisPool pool = pools.computeIfAbsent(ip + ":" + port, key -> new JedisPool(new JedisPoolConfig(), ip, port,
                Protocol.DEFAULT_TIMEOUT, StringUtils.isEmpty(password) ? null : password));
        try {
            return pool.getResource();
        } catch (Exception e) {
            logger.error("redis {}:{} can't be reached", ip, port, e);
            return null;
        }
    }
}
