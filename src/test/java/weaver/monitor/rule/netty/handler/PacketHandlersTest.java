package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;

/**
 * Robot-style packets sent to the packet port land in their tables with the values sent.
 */
class PacketHandlersTest extends MonitorTestBase {

    private static final String IP = "127.0.0.5";
    private static final long TIME = 1700000000L;

    private void send(String handler, String sign, Object body) throws Exception {
        JSONObject packet = new JSONObject();
        packet.put("module", "server");
        packet.put("handler", handler);
        packet.put("sign", sign);
        packet.put("ip", IP);
        packet.put("body", body);
        sendLine(packet.toJSONString());
    }

    private Map<String, Object> awaitRow(String sql, Object... args) throws Exception {
        await(() -> count("select count(*) from (" + sql + ")", args) > 0);
        return jdbcTemplate.queryForMap(sql, args);
    }

    @Test
    void hostPacketsLandInTheirTables() throws Exception {
        send("CpuPacketHandler", IP, JSON.parse("{time:" + TIME + ",cpuUsage:12.5,maxUseName:'java'}"));
        send("MemPacketHandler", IP, JSON.parse("{time:" + TIME + ",memUsage:40.5,swapUsage:1.5}"));
        send("LoadavgPacketHandler", IP, JSON.parse("{currentTime:" + TIME + ",loadAvg1:0.5,loadAvg5:0.25,loadAvg15:0.125,active:2,total:300,lastPid:4242}"));
        send("IoPacketHandler", IP, JSON.parse("[{time:" + TIME + ",device:'sda',read:1.5,write:2.5}]"));
        send("NETPacketHandler", IP, JSON.parse("[{time:" + TIME + ",ifFace:'eth0',txkB:3.0,rxkB:4.0}]"));
        send("PortsPacketHandler", IP, JSON.parse("{time:" + TIME + ",usePorts:17}"));
        send("ThreadsPacketHandler", IP, JSON.parse("{time:" + TIME + ",threads:123}"));
        send("UserPacketHandler", IP, JSON.parse("{time:" + TIME + ",loginUsers:2}"));
        send("DiskSpacePacketHandler", IP, JSON.parse("[{fileSystem:'/dev/sda1',mounted:'/',used:30,total:120}]"));
        send("DiskSpacePacketHandler", "127.0.0.7", JSON.parse("[{fileSystem:'/dev/sda1',mounted:'/',used:30,total:120},"
                + "{fileSystem:'tmpfs',mounted:'/run/empty',used:0,total:0}]"));

        String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TIME * 1000L);
        Map<String, Object> cpu = awaitRow("select * from CPU_INFO where IP = ?", IP);
        assertEquals(12.5, ((Number) cpu.get("TOTAL_CPU")).doubleValue());
        assertEquals("java", cpu.get("P_NAME"));
        assertEquals(time, cpu.get("INFO_TIME").toString().substring(0, 19));
        assertEquals(40.5, ((Number) awaitRow("select * from MEM_INFO where IP = ?", IP).get("MEMUSAGE")).doubleValue());
        Map<String, Object> load = awaitRow("select * from LOADAVG_INFO where IP = ?", IP);
        assertEquals(0.25, ((Number) load.get("LOADAVG5")).doubleValue());
        assertEquals(4242, load.get("LASTPID"));
        assertEquals(2.5, ((Number) awaitRow("select * from IO_INFO where IP = ?", IP).get("WRITE")).doubleValue());
        Map<String, Object> net = awaitRow("select * from NET_INFO where IP = ?", IP);
        assertEquals(4.0, ((Number) net.get("RXKB")).doubleValue());
        assertEquals(3.0, ((Number) net.get("TXKB")).doubleValue());
        assertEquals(17, awaitRow("select * from PORT_INFO where IP = ?", IP).get("PORTS"));
        assertEquals(123, awaitRow("select * from THREAD_INFO where IP = ?", IP).get("THREADS"));
        assertEquals(2, awaitRow("select * from USER_INFO where IP = ?", IP).get("USERS"));
        Map<String, Object> disk = awaitRow("select * from disk_info where ip = ?", IP);
        assertEquals("0.2500", disk.get("PERCENTAGE").toString());
        assertEquals("/", disk.get("MOUNTED"));
        await(() -> count("select count(*) from disk_info where ip = ?", "127.0.0.7") == 2);
        assertEquals("0.2500", jdbcTemplate.queryForObject("select percentage from disk_info where ip = ? and mounted = ?",
                String.class, "127.0.0.7", "/"));
    }

    @Test
    void machinePacketsLandUnderTheMachine() throws Exception {
        String machine = machineFor(IP);
        send("SystemInfoPacketHandler", IP, JSON.parse("{hostName:'host5',osName:'Linux',cpuCount:4,memTotal:8589934592}"));
        send("SystemEventPacketHandler", IP, JSON.parse("{eventType:'login',eventContent:'root from tty1',eventTime:" + TIME + "}"));

        Map<String, Object> info = awaitRow("select * from system_info where id = ?", machine);
        assertEquals("host5", info.get("HOST_NAME"));
        assertEquals(8589934592L, info.get("MEM_TOTAL"));
        assertEquals("root from tty1", awaitRow("select * from system_log_event where machine_id = ?", machine).get("EVENT_CONTENT"));

        send("SystemInfoPacketHandler", IP, JSON.parse("{hostName:'host5b',osName:'Linux',cpuCount:8}"));
        await(() -> count("select count(*) from system_info where id = ? and cpu_count = 8", machine) == 1);
    }

    @Test
    void serverPacketsLandUnderTheServer() throws Exception {
        String tokens = "0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 2048.0 1536.7 64.0 96.0";
        send("E10ServerCPUHandler", "srv-packets", "12.5");
        send("E10ServiceJvmPacketHandler", "srv-packets", tokens);
        send("E10ServiceJvmPacketHandler", "srv-json", "{\"msg\":\"接口返回成功\",\"data\":{\"tUsed\":10,\"tCommitted\":20,\"mc\":30,\"mu\":40}}");
        send("E10ServiceConPacketHandler", "srv-packets", JSON.parse("{infoTime:" + TIME * 1000 + ",userThreadCount:3,weaverThreadCount:4,idleThreadCount:5,deadlockCount:0,threadCount:12}"));

        assertEquals("12.5", awaitRow("select * from server_cpu_data where server_id = ?", "srv-packets").get("CPU_PERCENT"));
        Map<String, Object> mem = awaitRow("select * from JVM_MEM_INFO where SERVERID = ?", "srv-packets");
        assertEquals(1536L, mem.get("T_USED"));
        assertEquals(2048L, mem.get("T_COMMITTED"));
        assertEquals(96L, mem.get("MC"));
        assertEquals(64L, mem.get("MU"));
        assertEquals(40L, awaitRow("select * from JVM_MEM_INFO where SERVERID = ?", "srv-json").get("MU"));
        assertEquals(12, awaitRow("select * from CONCURRENT_INFO where SERVERID = ?", "srv-packets").get("THREAD_COUNT"));
    }

    @Test
    void aBrokenPacketIsLoggedAndTheLinkGoesOn() throws Exception {
        String ip = "127.0.0.6";
        sendLine("not json");
        sendLine("{\"handler\":\"NoSuchHandler\",\"sign\":\"" + ip + "\",\"body\":{}}");
        sendLine("{\"handler\":\"MemPacketHandler\",\"sign\":\"" + ip + "\",\"body\":{\"time\":" + TIME + ",\"swapUsage\":1}}");
        sendLine("{\"handler\":\"MemPacketHandler\",\"sign\":\"" + ip + "\",\"body\":{\"time\":" + TIME + ",\"memUsage\":7,\"swapUsage\":1}}");
        await(() -> count("select count(*) from MEM_INFO where IP = ?", ip) == 1);
        assertEquals(7.0, jdbcTemplate.queryForObject("select MEMUSAGE from MEM_INFO where IP = ?", Double.class, ip));
    }
}
