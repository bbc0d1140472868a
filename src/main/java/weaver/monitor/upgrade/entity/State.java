package weaver.monitor.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * A step of the upgrade of services outside containers.
 */
public abstract class State extends UpgradeState {

    public abstract JSONObject stopServer(HttpServletRequest request);

    public abstract JSONObject restartServer(HttpServletRequest request);
}
