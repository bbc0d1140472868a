package weaver.monitor.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * A step of the container upgrade.
 */
public abstract class DockerState extends UpgradeState {

    public abstract JSONObject productImage(HttpServletRequest request);
}
