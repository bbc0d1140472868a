/*
 * Parses a JVM memory packet into a MemInfo and saves it under the packet sign. Bodies without the
 * success marker are treated as whitespace-separated text, and four fixed token positions give the
 * committed, used, mc and mu values, stamped with the current time. Bodies with the marker are
 * parsed as JSON, and their data object is mapped to MemInfo. Any error is printed and the sample
 * is dropped.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

public class E10ServiceJvmPacketHandler extends BaseE10ServiceJvmHandler implements
        BasePacketHandler {
    
    @Override
    public Object run(DataPacket message) {
        try {
            String body = (String) message.getBody();
            if(!body.contains("接口返回成功")) {
                // At least 27 tokens are needed because indices 23 to 26 are read; shorter input
                // throws, the error is logged and the sample is dropped.
                String[] items = body.trim().split("\\s+");
                List<String> itemList = Arrays.asList(items);
                MemInfo mem = new MemInfo();
                // Text samples use the time of receipt, not a time taken from the body.
                mem.setCurrentTime(new Date().getTime());
                // Each value is parsed as a double and then truncated, so "1234.9" is stored as
                // 1234.
                mem.setTUsed((long)Double.parseDouble(itemList.get(24)));
                mem.setTCommitted((long)Double.parseDouble(itemList.get(23)));
                mem.setMc((long)Double.parseDouble(itemList.get(26)));
                mem.setMu((long)Double.parseDouble(itemList.get(25)));
                baseDbService.insertMemInfo(mem, message.getSign());
                return null;
            }
            JSONObject jsonObject = JSON.parseObject(body);
            // A missing "data" key causes a null dereference, which the outer catch logs.
            Map<String, String> map = JSON.parseObject(((JSONObject)jsonObject.get("data")).toJSONString(), Map.class);
            MemInfo mem = MemInfo.mapToMemInfo(map);
            baseDbService.insertMemInfo(mem, message.getSign());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
