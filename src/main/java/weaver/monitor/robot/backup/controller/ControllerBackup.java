/*
 * Backup plugin controller whose execute ignores its argument and always returns null.
 */
package weaver.monitor.robot.backup.controller;

import java.util.Map;

import weaver.monitor.robot.core.plugin.PluginController;

public class ControllerBackup implements PluginController {

    @Override
    public Map<String, Object> execute(Object object) {

        return null;
    }
}
