package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.dockerup.UpDockerStateHandler;
import weaver.monitor.upgrade.microup.impl.VerifyCheckCodeState;
import weaver.monitor.upgrade.microup.policy.Half;

/**
 * Runs the upgrade of services outside containers: it takes a package as the container upgrade
 * does, checks its code in VerifyCheckCodeState and splits the chosen services by the Half
 * policy.
 */
public class UpBatchStateHandler {

    private static final UpBatchStateHandler INSTANCE = new UpBatchStateHandler();

    public static UpBatchStateHandler getInstance() {
        return INSTANCE;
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
