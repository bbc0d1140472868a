package weaver.monitor.rule.secondev.manager.entity;

import lombok.Data;

import weaver.monitor.rule.secondev.common.WarnWayPlugin;

/**
 * A second-development class found on the class path, and its instance.
 */
@Data
public class SecondevJarParseResult {
    private Class<?> mainClasses;
    private WarnWayPlugin warnWayInstance;
}
