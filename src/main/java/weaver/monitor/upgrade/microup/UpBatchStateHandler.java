package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.dockerup.UpDockerStateHandler;
import weaver.monitor.upgrade.microup.impl.VerifyCheckCodeState;
import weaver.monitor.upgrade.microup.policy.Half;

/**
 * Runs the upgrade of services outside containers, for a task that the upgrade's task creation
 * opened: it takes a package in VerifyCheckCodeState as the container upgrade does, checks its
 * code there and splits the chosen services by the Half policy; the task then goes on with the
 * container upgrade's actions, on the services' own folders.
 */
public class UpBatchStateHandler {

    private static final UpBatchStateHandler INSTANCE = new UpBatchStateHandler();

    public static UpBatchStateHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The action (emonitorBatchUp_&lt;action&gt;.json) on the open task taskId.
     */
    public JSONObject doMethod(String action, HttpServletRequest request) {
        JSONObject checkRes = TaskManager.getInstance().beforeCheck(request, action);
        if (checkRes.getIntValue("status") == 0) {
            return checkRes;
        }
        if (action.contains("_weaverPackageUp")) {
            return VerifyCheckCodeState.getInstance().uploadPackage(request);
        } else if (action.contains("_packageUpNext")) {
            return VerifyCheckCodeState.getInstance().weaverPackageUpNext(request);
        } else if (action.contains("_verifyCheckCode")) {
            JSONObject taken = UpDockerStateHandler.getInstance().packagesTaken(request);
            return taken.getIntValue("status") == 0 ? taken : verifyCheckCode(request);
        } else if (action.contains("_selectServers")) {
            return UpDockerStateHandler.getInstance().packageChecked(request) ? selectServers(request) : UpHelper.failed("请先校验补丁包");
        }
        return UpHelper.failed("未知的升级操作：" + action);
    }

    public JSONObject uploadPackage(HttpServletRequest request) {
        return UpDockerStateHandler.getInstance().takePackage(request);
    }

    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return UpDockerStateHandler.getInstance().packagesTaken(request);
    }

    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return VerifyCheckCodeState.getInstance().verifyCheckCode(request);
    }

    public JSONObject selectServers(HttpServletRequest request) {
        return UpDockerStateHandler.getInstance().selectServers(request, new Half(), Half.getButton());
    }
}
