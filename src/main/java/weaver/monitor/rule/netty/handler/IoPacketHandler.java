/*
 * Stores a packet holding an array of per-device disk I/O samples, writing one IO_INFO row per
 * element with the packet sign as IP.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.Const;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

public class IoPacketHandler extends BaseServerHandler implements BasePacketHandler {


    private static final Logger logger = Logger.getLogger(IoPacketHandler.class);


    @Override
    public Object run(DataPacket message) {
        JSONArray data = (JSONArray) message.getBody();
        String sign = message.getSign();
        // A null or empty array writes nothing; each element needs time, device, read and write,
        // and a missing number throws NullPointerException on unboxing.
        if (data != null && data.size() > 0) {
            int len = data.size();
            for (int i = 0; i < len; i++) {
                JSONObject json = data.getJSONObject(i);
                // time is in seconds, so 1700 becomes 1700000 milliseconds before formatting.
                final String time = Const.SIMPLE_DATE_FORMAT.format(json.getLong("time") * 1000L);
                final String device = json.getString("device");
                float read = json.getFloat("read");
                float write = json.getFloat("write");
                insertIO(time, device, read, write, sign);

            }
        }
        return null;
    }

    private void insertIO(String time, String device, float read, float write, String sign) {

        // Oracle and PostgreSQL get READ and WRITE as bare column names; every other database type
        // gets them in backticks, with the same values either way. Numbers are bound as their
        // string forms.
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            jdbcTemplate.update("insert into IO_INFO(INFO_TIME,DEVICE,READ,WRITE,IP) values(?,?,?,?,?)",
                    new Object[]{time, "" + device, "" + read, "" + write, sign});
        } else {
            jdbcTemplate.update("insert into IO_INFO(INFO_TIME,DEVICE,`READ`,`WRITE`,IP) values(?,?,?,?,?)",
                    new Object[]{time, "" + device, "" + read, "" + write, sign});
        }


    }

}
