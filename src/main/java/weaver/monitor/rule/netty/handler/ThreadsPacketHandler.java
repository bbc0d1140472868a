/*
 * Saves the thread count reported in a packet as one THREAD_INFO row, with the seconds timestamp
 * formatted as milliseconds and the packet sign as IP.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.Const;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

public class ThreadsPacketHandler extends BaseServerHandler   implements BasePacketHandler {


    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();

        String time = Const.SIMPLE_DATE_FORMAT.format(data.getLong("time") * 1000L);
        // threads is bound as a string, so 312 is sent as "312".
        int threads = data.getInteger("threads");
        jdbcTemplate.update("insert into THREAD_INFO(INFO_TIME,THREADS,IP) values(?,?,?)",
                new Object[]{time, "" + threads, message.getSign()});


        return null;
    }

}
