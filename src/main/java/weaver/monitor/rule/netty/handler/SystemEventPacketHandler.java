/*
 * Stores a system log event: the JSON body is re-serialized and bound to SystemLogEvent, tagged
 * with the machine id looked up by the sender's IP, and inserted through the mapper.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.system.event.SystemLogEvent;
import weaver.monitor.rule.common.mapper.SystemLogEventMapper;
import weaver.monitor.util.SpringContextUtil;

public class SystemEventPacketHandler extends BaseServerHandler implements BasePacketHandler {
    /**
     * The mapper bean is looked up once per handler instance, after the base constructor has
     * fetched the JdbcTemplate.
     */
    private SystemLogEventMapper systemLogEventMapper=SpringContextUtil.getBean(SystemLogEventMapper.class);
    @Override
    public Object run(DataPacket message) {
        JSONObject data =(JSONObject) message.getBody(); ;
        SystemLogEvent systemLogEvent= JSONObject.parseObject(JSON.toJSONString(data),SystemLogEvent.class);
        systemLogEvent.setMachineId(MachineInfoManager.getInstance().getMachineIdByIp(message.getIp()));
        systemLogEventMapper.insert(systemLogEvent);
        return null;
    }
}
