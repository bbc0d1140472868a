package weaver.monitor.rule.common.ui.systemMigration.services;

import java.util.Set;

/**
 * Changes the ip of a standalone E10 node: the address its config names is rewritten to the
 * target.
 */
public class NodeE10StandAloneService {

    public String changeSingleAloneIp(String targetStr) {
        Set<String> ipSet = SingleStandAloneChangeIpService.getSourceIpByConfig();
        if (ipSet.size() != 1) {
            return "未获取到唯一的源环境IP:" + ipSet;
        }
        return SingleStandAloneChangeIpService.changeIp(ipSet.iterator().next(), targetStr);
    }
}
