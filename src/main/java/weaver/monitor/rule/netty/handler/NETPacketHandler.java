/*
 * Writes one NET_INFO row for each interface sample in the packet's array body, using the packet
 * sign as IP.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.Const;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

public class NETPacketHandler extends BaseServerHandler   implements BasePacketHandler {


    private static final Logger logger = Logger.getLogger(NETPacketHandler.class);



    @Override
    public Object run(DataPacket message) {
        JSONArray data = (JSONArray) message.getBody();
        // Null or empty bodies insert nothing; elements are handled in order, one update per
        // element.
        if (data != null && data.size() > 0) {
            int len = data.size();
            for (int i = 0; i < len; i++) {
                JSONObject json = data.getJSONObject(i);
                final String time = Const.SIMPLE_DATE_FORMAT.format(json.getLong("time") * 1000L);
                String ifFace = json.getString("ifFace");
                // Body keys are txkB and rxkB with a capital B; the insert binds rxkb before txkb
                // to match its column list.
                float txkb = json.getFloat("txkB");
                float rxkb = json.getFloat("rxkB");

                jdbcTemplate.update("insert into NET_INFO(INFO_TIME,IFFACE,RXKB,TXKB,IP) values(?,?,?,?,?)",
                        new Object[]{time, "" + ifFace, "" + rxkb, "" + txkb, message.getSign()});


            }
        }
        return null;
    }


}
