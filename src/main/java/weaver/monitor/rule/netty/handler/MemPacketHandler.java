/*
 * Stores each memory packet as one MEM_INFO row of memory and swap usage, keyed by the seconds
 * timestamp turned into milliseconds, with the packet sign as IP.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.Const;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

public class MemPacketHandler extends BaseServerHandler  implements BasePacketHandler {


    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        String time = Const.SIMPLE_DATE_FORMAT.format(data.getLong("time") * 1000L);
        float memUsage = data.getFloat("memUsage");
        float swapUsage = data.getFloat("swapUsage");

        // Both usages are bound as strings, so 42.5f is sent as "42.5".
        jdbcTemplate.update("insert into MEM_INFO(INFO_TIME,MEMUSAGE,SWAPUSAGE,IP) values(?,?,?,?)",
                new Object[]{time, "" + memUsage, "" + swapUsage, message.getSign()});

        return null;
    }

}
