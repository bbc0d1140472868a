package weaver.monitor.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.upgrade.microup.PackageUtil;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;

/**
 * A step of an upgrade, in or outside containers. Each action of a step answers {status, message}; an action the step
 * does not take answers null.
 */
public abstract class UpgradeState {


    protected TaskManager taskManager = TaskManager.getInstance();

    protected UpgradeLogger uplogger = new UpgradeLogger();

    protected PackageUtil packageUtil = new PackageUtil();

    protected UpServerInfoManager upServerInfoManager = new UpServerInfoManager();

    protected UpHelper helper = new UpHelper();

    protected FileUtils fileUtils = new FileUtils();

    public JSONObject successed(String message) {
        return UpHelper.successed(message);
    }

    public JSONObject failed(String message) {
        return UpHelper.failed(message);
    }

    public abstract JSONObject createTask(HttpServletRequest request);

    public abstract JSONObject startUpgrade(HttpServletRequest request);

    public abstract JSONObject stopUpgrade(HttpServletRequest request);

    public abstract JSONObject uploadPackage(HttpServletRequest request);

    public abstract JSONObject weaverPackageUpNext(HttpServletRequest request);

    public abstract JSONObject verifyCheckCode(HttpServletRequest request);

    public abstract JSONObject getAllServers(HttpServletRequest request);

    public abstract JSONObject selectServers(HttpServletRequest request);

    public abstract JSONObject transferPackage(HttpServletRequest request);

    public abstract JSONObject checkDB(HttpServletRequest request);

    public abstract JSONObject customerVerifyDbBak(HttpServletRequest request);

    public abstract JSONObject unzipPackage(HttpServletRequest request);

    public abstract JSONObject bakFiles(HttpServletRequest request);

    public abstract JSONObject bakDB(HttpServletRequest request);

    public abstract JSONObject overwriteFile(HttpServletRequest request);

    public abstract JSONObject executeSql(HttpServletRequest request);

    public abstract JSONObject continueExecute(HttpServletRequest request);

    public abstract JSONObject lastWork(HttpServletRequest request);

    public abstract JSONObject upgradeSuccess(HttpServletRequest request);
}
