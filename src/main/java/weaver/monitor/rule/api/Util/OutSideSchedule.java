/*
 * Scheduled job that pushes monitoring data to outside consumers, and does nothing in a Docker
 * environment. The three security-service updates run only when the security status check passes,
 * and any exception among them is logged without stopping the job. The data-warehouse, cloud-store
 * and contract-management pushes then run in that order, with no exception handling. The same push
 * methods can also be triggered by hand through MonitorMsgFroAPI.
 */
package weaver.monitor.rule.api.Util;

import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class OutSideSchedule extends CronScheduleRuleTemplate {

    @Override
    public void process() {
        if(OutputMessageService.isDockerEnv()) {
            ToolUpgradeLogger.info("docker环境不做数据推送处理");
            return;
        }

        try {
            // The security updates run in order (server list, version data, then whitelist), so an
            // exception in one skips the rest of them.
            boolean b = OutputMessageService.checkSecurityStatus();
            if(b) {
                ToolUpgradeLogger.info( "开始更新安全服务serverList信息");
                OutputMessageService.securityServerList();
                ToolUpgradeLogger.info("开始更新安全服务ec_version相关信息");
                OutputMessageService.writerEcversionData();
                ToolUpgradeLogger.info("开始更新安全服务白名单相关信息");
                OutputMessageService.writerSecuritHostAndRefList();
            }else {
                ToolUpgradeLogger.info( "安全服务异常，不进行推送，请修复安全服务信息");
            }
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("安全服务数据推送异常"+e.toString());
        }

        // These three run whether the security check passed, failed or threw. Because they sit
        // outside the try block, an exception in one skips the later pushes and propagates out of
        // process.
        ToolUpgradeLogger.info( "开始给数据仓库更新数据");
        OutputMessageService.AllServerNacosMsgToDataModel();
        ToolUpgradeLogger.info("开始给云商店更新数据");
        OutputMessageService.getEcodeServiceNeedData();
        ToolUpgradeLogger.info("开始给合同管理推送");
        OutputMessageService.ebuilderServiceData();
    }
}
