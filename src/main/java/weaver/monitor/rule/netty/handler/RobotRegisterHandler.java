package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * A robot that connects registers its machine (by the packet's ip), the HTTP port the monitor
 * calls it on, the token that port asks for, and the folder it runs in.
 */
public class RobotRegisterHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(message.getIp());
        if (machineId == null) {
            machineId = MachineInfoManager.getInstance().newMachineId(message.getIp());
            jdbcTemplate.update("insert into machine_info(id, ip) values(?, ?)", machineId, message.getIp());
        }
        jdbcTemplate.update("merge into monitoragent(machine_id, ip, port, monitor_dir, token) key(machine_id) values(?, ?, ?, ?, ?)",
                machineId, message.getIp(), data.getInteger("port"), data.getString("dir"), data.getString("token"));
        return null;
    }
}
