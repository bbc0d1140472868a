/*
 * Decides whether to ask a machine's agent client to load the APM runtime jar into one server,
 * based on the status packet that server sent. `run` reads the packet body and looks up the server
 * by the packet's sign. If the body's `data` parses as a map, it asks for an attach only when code
 * is 200 and data is 0. If it does not parse, it rechecks the server's status instead, and for
 * statuses 5 and 6 asks for an attach once per process id, tracked in the shared static map.
 * `attach` sends the request to the agent client registered for the server's machine.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.POJOUtil;

public class ApmStatusHandler implements BasePacketHandler {

    private static final Logger logger = Logger.getLogger(ApmStatusHandler.class);
    /**
     * Maps a server id to the pid an attach was last requested for, so one running process is not
     * asked twice; the map is shared by every packet.
     */
    private static Map<String,Integer> downServerNeedAttach = new ConcurrentHashMap<>();
    @Override
    public Object run(DataPacket message) {
        try {
            JSONObject jsonObject = (JSONObject) message.getBody();
            String serverId = message.getSign();
            // Any failure here or below, such as an empty lookup result, ends in the outer catch,
            // which returns null.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);

            logger.debug("{}ApmStatusHandler",serverInfo.getIpPortServerName());
            // Only packets whose status is 1 are handled further.
            if(jsonObject==null || jsonObject.getInteger("status")!=1){
                return null;
            }

            Map<String,Object> rs = null;
            try {
                // A parse failure leaves rs null, which sends control to the status recheck below
                // instead of the reply check.
                rs = JsonUtil.toObjectMap(jsonObject.getString("data"));
            }catch (Exception e){

            }
            logger.debug("{}ApmStatusHandler,rs:{}",serverInfo.getIpPortServerName(), rs);
            logger.debug("{}ApmStatusHandler,downServerNeedAttach:{}",serverInfo.getIpPortServerName(),downServerNeedAttach);
            //获取到接口返回时，按返回结果判断是否需要注入
            if(rs!=null){

                // Both values are compared as text, so a reply of code 200 and data 0 gives "200"
                // and "0" and triggers an attach, while a missing key gives "null" and does not.
                if((rs.get("code")+"").equals("200") &&
                        (rs.get("data")+"").equals("0")){
                    attach(serverInfo);
                }
                return null;
            }


            //检测状态
            serverInfo = ServerAction.getInstance().getStatus(serverInfo);
            if(serverInfo.getServerstatus()!=5 && serverInfo.getServerstatus()!=6){
                return null;
            }


            // Example: if the map holds 1234 for this server and the recheck reports 1234, nothing
            // is sent. A pid of 5678 sends an attach and stores 5678. A null pid sends an attach
            // each time without storing anything.
            if(downServerNeedAttach.get(serverId)==null || serverInfo.getPid()==null || !downServerNeedAttach.get(serverId).equals(serverInfo.getPid())){
                attach(serverInfo);
                //更新pid
                if(serverInfo.getPid()!=null){
                    downServerNeedAttach.put(serverId,serverInfo.getPid());
                }
                return null;
            }

            return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }


    private static void attach(ServerInfo serverInfo){

        try {
            String machineId = serverInfo.getMachineInfo().getId();
            String clientId = MonitorAgentManager.getInstance().getClientIdByMachineId(machineId);
            // Only the server id is copied into the request body.
            ServerInfo serverInfoTmp = new ServerInfo(serverInfo.getId());
            logger.info("{}Apm发送attach请求",serverInfo.getIpPortServerName());
            SendMsgProcessor.getInstance().sendDataToClient(clientId, "e10", "AttachApmAgentHandler", POJOUtil.beanToMap(serverInfoTmp));
        }catch (Throwable e){
            e.printStackTrace();
            logger.info("apm注入消息发送异常:{}",serverInfo!=null?serverInfo.getIpPortServerName():null);
        }
    }

}
