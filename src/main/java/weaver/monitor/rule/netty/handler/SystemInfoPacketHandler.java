/*
 * Updates the stored system information of the sending machine: the body is bound to SystemInfo,
 * given the machine id found from the packet sign, and passed to a new SystemInfoService.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.system.SystemInfo;
import weaver.monitor.rule.common.system.SystemInfoService;

public class SystemInfoPacketHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        SystemInfo systemInfo = JSON.parseObject(data.toJSONString(),SystemInfo.class);
        // The machine id replaces any id the body carried, since setId runs after binding.
        systemInfo.setId(MachineInfoManager.getInstance().getMachineIdByIp(message.getSign()));
        SystemInfoService systemInfoService = new SystemInfoService();
        systemInfoService.updateSystemInfo(systemInfo);
        return null;
    }
}
