package weaver.monitor.rule.common.util;

import cn.hutool.core.io.FileUtil;

/**
 * Carries a Tomcat's own scripts and config into the new Tomcat it is upgraded to.
 */
public class TomcatScriptUpdater {

    /**
     * Rewrites the catalina.sh (the instance's own, copied into the new Tomcat) with its JVM
     * options brought in line with a newer JDK.
     */
    public static void updateCatalinaScript(String catalinaShPath) {
        FileUtil.writeUtf8String(JvmParameterUpdater.updateJvmParameters(FileUtil.readUtf8String(catalinaShPath)), catalinaShPath);
    }

    /**
     * Writes the instance's old server.xml (its ports and connectors) as the new Tomcat's.
     */
    public static void updateServerScript(String oldServerXml, String newServerXml) {
        FileUtil.writeUtf8String(FileUtil.readUtf8String(oldServerXml), newServerXml);
    }
}
