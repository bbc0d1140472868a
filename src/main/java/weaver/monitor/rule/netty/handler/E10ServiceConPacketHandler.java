/*
 * Turns a JSON packet of thread statistics into a ConcurrentInfo record and saves it through
 * BaseDbService under the packet sign.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.db.ConcurrentInfo;

public class E10ServiceConPacketHandler extends BaseE10ServiceJvmHandler implements BasePacketHandler {
    
    @Override
    public Object run(DataPacket message) {
        // The body must already be a JSONObject; any other type throws ClassCastException, which
        // is not caught here.
        JSONObject data = (JSONObject) message.getBody();
        Long infoTime = data.getLong("infoTime");
        // Date(long) takes epoch milliseconds, so infoTime is read that way, and a missing value
        // throws when it is unboxed.
        Date cur = new Date(infoTime);
        ConcurrentInfo c = new ConcurrentInfo();
        c.setInfoTime(cur);
        c.setUserThreadCount(data.getInteger("userThreadCount"));
        c.setWeaverThreadCount(data.getInteger("weaverThreadCount"));
        c.setIdleThreadCount(data.getInteger("idleThreadCount"));
        c.setDeadlockCount(data.getInteger("deadlockCount"));
        c.setThreadCount(data.getInteger("threadCount"));
        // This goes through getInstance directly rather than the inherited static field.
        BaseDbService.getInstance().insertConcurrentInfo(c, message.getSign());
        return null;
    }
}
