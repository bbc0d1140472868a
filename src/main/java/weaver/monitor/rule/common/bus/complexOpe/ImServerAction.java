package weaver.monitor.rule.common.bus.complexOpe;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import weaver.monitor.rule.common.entity.ServerInfoIm;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * The IM server (weaver-im): the services it runs are named in weaver-im.properties in its folder,
 * key weaver.im.servers, separated by commas.
 */
public class ImServerAction {

    public static final String IM_PROPERTIES = "weaver-im.properties";

    public static final String IM_SERVERS = "weaver.im.servers";

    private static final ImServerAction INSTANCE = new ImServerAction();

    /**
     * The IM server's properties can't be read, or name no service.
     */
    public static class ImPropException extends Exception {
        public ImPropException(String message) {
            super(message);
        }
    }

    public static ImServerAction getInstance() {
        return INSTANCE;
    }

    public List<ServerInfoIm> getImServers(String machineId, String serverDir) throws ImPropException {
        String path = new File(serverDir, IM_PROPERTIES).getPath();
        String content = RemoteFileUtil.read(path, machineId);
        if (content == null) {
            throw new ImPropException("IM配置文件读取失败: " + path);
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (IOException | IllegalArgumentException e) {
            throw new ImPropException("IM配置文件读取失败: " + path + ", " + e.getMessage());
        }
        String names = properties.getProperty(IM_SERVERS, "").trim();
        if (names.isEmpty()) {
            throw new ImPropException("IM配置文件未配置" + IM_SERVERS + ": " + path);
        }
        List<ServerInfoIm> servers = new ArrayList<>();
        for (String name : names.split(",")) {
            servers.add(new ServerInfoIm(name.trim()));
        }
        return servers;
    }
}
