package weaver.monitor.rule.common.ui.imservice.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.cluster.MonitorAgentService;

public class MonitorRuleService {

    /**
     * Writes &lt;web root&gt;/cmd/catalina.sh, the start script of the robot: it runs the robot's start
     * command in the robot's folder.
     */
    public void builderSH(MonitorInfo monitorInfo) throws IOException {
        File script = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "cmd", "catalina.sh");
        script.getParentFile().mkdirs();
        String command = MonitorAgentService.robotStartCommand().stream().map(MonitorRuleService::quote).collect(Collectors.joining(" "));
        Files.write(script.toPath(), ("#!/bin/sh\ncd " + quote(monitorInfo.getMonitorDir()) + " && exec " + command + "\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String word) {
        return "'" + word.replace("'", "'\\''") + "'";
    }
}
