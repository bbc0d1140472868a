package weaver.monitor.rule.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * The settings of a Tomcat server in its conf/server.xml.
 */
public class TomcatUtil {

    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    private static final Pattern CONNECTOR = Pattern.compile("<Connector\\b[^>]*>");

    private static final Pattern PORT = Pattern.compile("\\bport\\s*=\\s*\"[^\"]*\"");

    /**
     * Sets the port of the server's HTTP connector (the first Connector of server.xml that is not
     * commented out and not AJP), in the file on the machine (here or by its robot). False when
     * the file can't be read or holds no such connector.
     */
    public static boolean updateTomcatPort(String machineId, String serverXmlPath, Integer port, String dirOrWarName) {
        String xml = RemoteFileUtil.read(serverXmlPath, machineId);
        if (xml == null) {
            LogUtil.writeLog("transfer", dirOrWarName, "未读取到" + serverXmlPath);
            return false;
        }
        Matcher connector = CONNECTOR.matcher(xml);
        while (connector.find()) {
            String element = connector.group();
            if (inComment(xml, connector.start()) || element.contains("AJP")) {
                continue;
            }
            Matcher portAttr = PORT.matcher(element);
            if (!portAttr.find()) {
                continue;
            }
            String updated = element.substring(0, portAttr.start()) + "port=\"" + port + "\"" + element.substring(portAttr.end());
            RemoteFileUtil.writeToFile(serverXmlPath, xml.substring(0, connector.start()) + updated + xml.substring(connector.end()), machineId);
            LogUtil.writeLog("transfer", dirOrWarName, serverXmlPath + "端口改为" + port);
            return true;
        }
        LogUtil.writeLog("transfer", dirOrWarName, serverXmlPath + "中没有HTTP Connector");
        return false;
    }

    private static boolean inComment(String xml, int index) {
        Matcher comment = COMMENT.matcher(xml);
        while (comment.find()) {
            if (comment.start() <= index && index < comment.end()) {
                return true;
            }
        }
        return false;
    }
}
