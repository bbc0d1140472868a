package weaver.monitor.rule.secondev.manager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.secondev.common.WarnWayPlugin;
import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;
import weaver.monitor.util.SpringContextUtil;

public class SecondDevManager {

    /**
     * The second-development warn ways: the classes that warn way rows name, where they can be
     * loaded.
     */
    public static List<SecondevJarParseResult> getAllWarnWay() throws ReflectiveOperationException {
        List<SecondevJarParseResult> results = new ArrayList<>();
        for (WarnWayInfo warnWay : SpringContextUtil.getBean(WarnWayMapper.class).selectList(null)) {
            if (StringUtils.isBlank(warnWay.getClassName())) {
                continue;
            }
            Class<?> mainClass;
            try {
                mainClass = Class.forName(warnWay.getClassName());
            } catch (ClassNotFoundException e) {
                continue;
            }
            SecondevJarParseResult result = new SecondevJarParseResult();
            result.setMainClasses(mainClass);
            result.setWarnWayInstance((WarnWayPlugin) mainClass.getDeclaredConstructor().newInstance());
            results.add(result);
        }
        return results;
    }
}
