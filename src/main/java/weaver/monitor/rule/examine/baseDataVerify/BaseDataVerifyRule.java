/*
 * Runs the platform's base-data verification as an examine rule. examine calls verifyAllImpl on
 * the BaseDataVerifyManager singleton and turns each failed result into a row holding a timestamp,
 * the message and data, and an empty ip. It raises the warning flag if any check failed; repair
 * and rollback return null.
 */
package weaver.monitor.rule.examine.baseDataVerify;

import com.weaver.common.lndevops.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ExamineType;
import weaver.monitor.common.RepairActionType;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyManager;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.template.ExamineExecutableTemplate;

/**
 * @ClassName BaseDataVerifyRule
 * @Description ：运维平台基础数据检查
 */
public class BaseDataVerifyRule extends ExamineExecutableTemplate {

    @Override
    public String getDesc() {
        return "运维平台基础数据检查，检查基础数据和环境是否一致";
    }

    @Override
    public ExamineType getExamineType() {
        return ExamineType.应用服务;
    }

    @Override
    public String getName() {
        return "运维平台基础数据检查";
    }

    @Override
    public ExamineResult examine(Map<String, Object> data) {
        ExamineResult result = new ExamineResult();
        // Only a failed check sets the warning to true, so if no results come back there is no
        // warning and the data list is empty.
        result.setWarning(false);
        List<Map<String, String>> rsData = new ArrayList<>();
        List<VerifyResultVO> verifyResults = BaseDataVerifyManager.getInstance().verifyAllImpl();
        verifyResults.forEach(verifyResultVO ->{
            if(!verifyResultVO.isVerifyPassed()){
                result.setWarning(true);
                Map<String, String> rsMap = new HashMap<>();
                // The timestamp is the time the row is built, after every check has already run.
                rsMap.put("time", TimeUtil.getFormartString(new Date(), "yyyy'-'MM'-'dd' 'HH:mm:ss"));
                // The message and data are joined with a comma, and a null value appears as the
                // text "null".
                rsMap.put("data", verifyResultVO.getVerifyMessage() + "," + verifyResultVO.getData());
                rsMap.put("ip", "");
                rsData.add(rsMap);
            }
        });
        // The repair type is set to GENERAL whether or not any check failed.
        result.setRepairActionType(RepairActionType.GENERAL);
        result.setData(rsData);
        return result;
    }

    @Override
    public RepairResult repair(Map<String, Object> data) {
        return null;
    }

    @Override
    public RepairResult rollback(Map<String, Object> data) {
        return null;
    }
}
