package weaver.monitor.robot.core.base.scan.manager;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.MonitroConfig;

/**
 * The servers registered on the robot's machine: a JSON array of servers in
 * app/conf/servers.json in the robot's home, read at every call.
 */
public class ServerInfoManager {

    private static final ServerInfoManager INSTANCE = new ServerInfoManager();

    public static ServerInfoManager getInstance() {
        return INSTANCE;
    }

    public List<ServerInfo> getAllServerInfos() {
        File file = new File(MonitroConfig.init().resinHome, "app/conf/servers.json");
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        try {
            return JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), ServerInfo.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
