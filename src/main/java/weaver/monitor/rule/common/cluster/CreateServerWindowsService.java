package weaver.monitor.rule.common.cluster;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Machines reached only through their robot (the execution robot of a Windows machine): reported
 * to the resource center once their robot is registered.
 */
public class CreateServerWindowsService {

    /**
     * Reports each machine whose robot is registered (or which is this machine) to the resource
     * center: for each ip, "上报成功" or why not. Each machine's check is also sent to the target
     * page, when one is given.
     */
    public Object windowsBatchReportServer(String targetPage, List<MachineCheckInfo> machineCheckInfos) {
        Map<String, String> result = new LinkedHashMap<>();
        for (MachineCheckInfo machine : machineCheckInfos) {
            machine.setStatus(robotRegistered(machine.getIp()));
            if (machine.getStatus()) {
                CreateServerService.reportMachine(machine.getIp());
                machine.setMsg("上报成功");
            } else {
                machine.setMsg("执行机未注册");
            }
            result.put(machine.getIp(), machine.getMsg());
            if (targetPage != null) {
                SendWsProcessor.getInstance().sendWebsocket(targetPage, JSON.toJSONString(machine));
            }
        }
        return result;
    }

    /**
     * Creates a server (as CreateServerService's rcCreateServer) on a machine whose robot is
     * registered.
     */
    public Object rcCreateServer(Map<String, Object> requestBody) {
        if (!robotRegistered((String) requestBody.get("ip"))) {
            return BaseControl.failed("执行机未注册: " + requestBody.get("ip"));
        }
        return new CreateServerService().rcCreateServer(requestBody);
    }

    /**
     * Whether the robot of the machine (ip) is registered; the machine is reported then.
     */
    public Object checkRobotRegistered(Map<String, Object> requestBody) {
        String ip = (String) requestBody.get("ip");
        if (!robotRegistered(ip)) {
            return BaseControl.failed("执行机未注册: " + ip);
        }
        return BaseControl.successed(CreateServerService.reportMachine(ip));
    }

    private static boolean robotRegistered(String ip) {
        return ip != null && (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip) || SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForObject("select count(*) from monitoragent where ip = ?", Integer.class, ip) > 0);
    }
}
