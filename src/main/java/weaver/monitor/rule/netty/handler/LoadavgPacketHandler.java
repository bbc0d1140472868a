/*
 * Writes one LOADAVG_INFO row per packet holding the three load averages, the active and total
 * counts and the last PID from the body, with the packet sign as IP.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.Const;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

public class LoadavgPacketHandler extends BaseServerHandler   implements BasePacketHandler {


    private static final Logger logger = Logger.getLogger(LoadavgPacketHandler.class);


    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        // This packet's timestamp field is currentTime, in seconds, unlike the time field the
        // other handlers here read.
        String time = Const.SIMPLE_DATE_FORMAT.format(data.getLong("currentTime") * 1000L);
        float loadAvg1 = data.getFloat("loadAvg1");
        float loadAvg5 = data.getFloat("loadAvg5");
        float loadAvg15 = data.getFloat("loadAvg15");
        // getInteger returns a boxed Integer, so a missing active, total or lastPid field throws
        // NullPointerException here.
        int active = data.getInteger("active");
        int total = data.getInteger("total");
        int lastPid = data.getInteger("lastPid");
        jdbcTemplate.update("insert into LOADAVG_INFO(INFO_TIME,LOADAVG1,LOADAVG5,LOADAVG15,ACTIVE,TOTAL,LASTPID,IP) values(?,?,?,?,?,?,?,?)",
                new Object[]{time, "" + loadAvg1, "" + loadAvg5, "" + loadAvg15, "" + active, "" + total, "" + lastPid, message.getSign()});



        return null;

    }





}
