package weaver.monitor.rule.common.ui.services.aroundService;

/**
 * Upgrades one kind of middleware (getType) of the registered services with a package from the
 * upgrade folder, sending its progress to the websocket of the target page.
 */
public interface MiddlewareUpgrader {

    void checkEnvironment();

    void upgradeMiddleware(String fileName, String targetId);

    String getType();
}
