package weaver.monitor.rule.common.baseDataVerify.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Checks that the monitor's base data agrees with the machines: every machine has a robot
 * registered, and every server's folder is there on its machine.
 */
public class BaseDataVerifyManager {

    private static final BaseDataVerifyManager INSTANCE = new BaseDataVerifyManager();

    public static BaseDataVerifyManager getInstance() {
        return INSTANCE;
    }

    public List<VerifyResultVO> verifyAllImpl() {
        List<VerifyResultVO> results = new ArrayList<>();
        List<String> withoutRobot = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select m.ip from machine_info m where not exists (select 1 from monitoragent a where a.machine_id = m.id)", String.class);
        results.add(new VerifyResultVO(withoutRobot.isEmpty(), "机器未注册运维机器人", withoutRobot));
        List<String> missingDirs = new ArrayList<>();
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            try {
                if (!RemoteFileUtil.existsForMachineId(server.getServerDir(), server.getMachineId())) {
                    missingDirs.add(server.getIpPortServerName() + ":" + server.getServerDir());
                }
            } catch (RuntimeException e) {
                missingDirs.add(server.getIpPortServerName() + ":" + e.getMessage());
            }
        }
        results.add(new VerifyResultVO(missingDirs.isEmpty(), "服务目录不存在", missingDirs));
        return results;
    }
}
