/*
 * Shortens full warning names into the labels that prefix the warning messages sent out.
 */
package weaver.monitor.rule.common.warn.context;

import java.util.HashMap;
import java.util.Map;

public class WarnOptionSimpleContent {
    /**
     * Filled once during class initialization through an anonymous subclass and only read
     * afterwards; several entries map a name to itself.
     */
    private final static Map<String, String> map = new HashMap<String, String>() {{
        put("周边服务状态异常告警", "服务异常");
        put("服务器磁盘写入速度(kb/s)", "磁盘写入速度(kb/s)");
        put("RedisQPS", "RedisQPS");
        put("服务器时间差告警(s)", "时间不一致(s)");
        put("RabbitMQ内存百分比(%)", "RabbitMQ内存百分比(%)");
        put("服务器网络发送速度(kb/s)", "网络发送速度(kb/s)");
        put("JVM-FGC频繁", "JVM-FGC频繁");
        put("服务异常停止告警", "服务异常停止");
        put("数据库表大小告警(GB)", "数据库表大小(GB)");
        put("日志目录大小增长速度(mb/min)", "日志目录大小增长速度(mb/min)");
        put("服务器磁盘空间使用率(%)", "磁盘空间使用率(%)");
        put("Mysql线程数", "Mysql线程数");
        put("服务器cpu使用率(%)", "cpu使用率(%)");
        put("服务器网络接收速度(kb/s)", "网络接收速度(kb/s)");
        put("Redis客户端连接数", "Redis连接数");
        put("操作系统杀服务进程告警", "操作系统杀进程");
        put("服务器编码设置错误", "服务器编码错误");
        put("日志大小(mb)", "日志大小(mb)");
        put("代理失联告警", "代理失联");
        put("服务进程权限异常", "进程权限异常");
        put("应用连接数已使用百分比告警", "应用连接数使用百分比");
        put("服务器磁盘读取速度(kb/s)", "磁盘读取速度(kb/s)");
        put("日志目录大小(mb)", "日志目录大小(mb)");
        put("服务器端口打开数", "服务器端口打开数");
        put("Redis内存百分比(%)", "Redis内存(%)");
        put("nfs挂载告警", "nfs挂载告警");
        put("服务核心配置文件修改告警恢复", "服务核心配置文件修改告警恢复");
        put("mysql数据库日志状态", "mysql数据库日志");
        put("服务器内存使用率(%)", "内存使用率(%)");
        put("JVM内存溢出告警", "JVM内存溢出");
        put("服务器负载", "服务器负载");
        put("服务器登录用户数", "服务器登录用户数");
        put("服务访问状态告警", "服务无法访问");
        put("服务核心配置文件发生变动", "服务核心配置文件发生变动");
        put("Nacos-AccessLog被开启", "Nacos-AccessLog被开启");
        put("应用总线程数告警", "应用总线程数");
        put("用户在运维平台停止服务", "用户停止服务");
    }};

    /**
     * Names with no entry come back unchanged, and a null name returns null, because
     * HashMap.get(null) finds no mapping here.
     */
    public static String simpleName(String warnName) {
        return map.get(warnName) == null ? warnName : map.get(warnName);
    }
}
