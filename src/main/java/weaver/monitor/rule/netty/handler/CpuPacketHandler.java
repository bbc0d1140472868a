/*
 * Turns a CPU packet into one CPU_INFO row: the body's seconds timestamp is formatted as
 * milliseconds, usage and top process name come from the body, and the packet sign fills the IP
 * column.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.Const;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

public class CpuPacketHandler extends BaseServerHandler  implements BasePacketHandler {


    private static final Logger logger = Logger.getLogger(CpuPacketHandler.class);


    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        String time = Const.SIMPLE_DATE_FORMAT.format(data.getLong("time") * 1000L);
        float cpuUsage = data.getFloat("cpuUsage");
        // PID and P_CPU are written as fixed values, not read from the body.
        int mxPid = -1;
        String maxUseName = data.getString("maxUseName");
        jdbcTemplate.update("insert into CPU_INFO(INFO_TIME,TOTAL_CPU,PID,P_CPU,P_NAME,IP) values(?,?,?,?,?,?)",
                new Object[]{time, "" + cpuUsage, mxPid, "777", maxUseName, message.getSign()});

        return null;
    }

}
