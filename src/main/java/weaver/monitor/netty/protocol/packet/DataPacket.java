package weaver.monitor.netty.protocol.packet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * One message on the packet link between the monitor and its robots, sent as one JSON object a
 * line: the module and handler it is for, the sender's sign (its ip, or the server id the data is
 * about), the sender's ip and the body (a JSON object, a JSON array or a string).
 */
@Data
public class DataPacket {
    private String module;
    private String handler;
    private String sign;
    private String ip;
    private Object body;

    public static DataPacket parse(String line) {
        JSONObject json = JSON.parseObject(line);
        DataPacket packet = new DataPacket();
        packet.setModule(json.getString("module"));
        packet.setHandler(json.getString("handler"));
        packet.setSign(json.getString("sign"));
        packet.setIp(json.getString("ip"));
        packet.setBody(json.get("body"));
        return packet;
    }

    public String toLine() {
        return JSON.toJSONString(this) + "\n";
    }
}
