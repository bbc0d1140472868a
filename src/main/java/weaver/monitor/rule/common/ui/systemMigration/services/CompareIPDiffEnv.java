package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * After a migration, the ips of the environment before it (those in the configs it packed,
 * &lt;home&gt;/migration/&lt;uuid of uuidFile.txt&gt;/nacosData) that the configs of the environment now
 * still hold: the config files of the registered servers with a standalone Nacos, else the
 * configs on the Nacos server. Loopback, 0.0.0.0 and the ips of the machines now registered do
 * not count.
 */
public class CompareIPDiffEnv {

    private static final Pattern IP = Pattern.compile("(?<![\\d.])\\d{1,3}(\\.\\d{1,3}){3}(?![\\d]|\\.\\d)");

    /**
     * The old ips still found, each with the configs holding it; empty when there is none;
     * "error" when the configs before the migration can't be read.
     */
    public String compareDiffEnvConfitTxt() throws IOException {
        File migrationDir = new File(RuntimeUtil.getMonitorPath(), "migration");
        File uuidFile = new File(migrationDir, "uuidFile.txt");
        if (!uuidFile.isFile()) {
            SystemMigrationLogger.info("未找到迁移记录uuidFile.txt:" + uuidFile);
            return "error";
        }
        String uuid = FileUtil.readString(uuidFile, StandardCharsets.UTF_8).trim();
        File sourceDir = new File(migrationDir, uuid + File.separator + "nacosData");
        if (uuid.length() < 1 || !sourceDir.isDirectory()) {
            SystemMigrationLogger.info("未找到迁移前的配置信息:" + sourceDir);
            return "error";
        }
        Set<String> oldIps = new LinkedHashSet<>();
        for (File file : FileUtil.loopFiles(sourceDir)) {
            Matcher m = IP.matcher(FileUtil.readString(file, StandardCharsets.UTF_8));
            while (m.find()) {
                oldIps.add(m.group());
            }
        }
        oldIps.remove("127.0.0.1");
        oldIps.remove("0.0.0.0");
        for (MachineInfo machine : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            oldIps.remove(machine.getIp());
        }

        Map<String, String> configs = new LinkedHashMap<>();
        if (NacosService.isStandAlone()) {
            for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
                if (server.getInstallPath() == null || server.getMachineInfo() == null) {
                    continue;
                }
                String dir = server.getInstallPath() + File.separator + SingleStandAloneChangeIpService.CONFIG_CENTER;
                List<String> names = RemoteFileUtil.fileList(dir, server.getMachineInfo().getId());
                for (String name : names == null ? new ArrayList<String>() : names) {
                    String content = RemoteFileUtil.read(dir + File.separator + name, server.getMachineInfo().getId());
                    if (content != null) {
                        configs.put(server.getServerName() + ":" + name, content);
                    }
                }
            }
        } else {
            File nowDir = new File(migrationDir, uuid + File.separator + "nacosDataNow");
            FileUtil.del(nowDir);
            NacosUtil.getAllConfig(nowDir.getPath());
            for (File file : FileUtil.loopFiles(nowDir)) {
                configs.put(file.getName(), FileUtil.readString(file, StandardCharsets.UTF_8));
            }
        }

        StringBuilder msg = new StringBuilder();
        for (String ip : oldIps) {
            Pattern one = Pattern.compile("(?<![\\d.])" + Pattern.quote(ip) + "(?![\\d]|\\.\\d)");
            List<String> holders = new ArrayList<>();
            configs.forEach((name, content) -> {
                if (one.matcher(content).find()) {
                    holders.add(name);
                }
            });
            if (!holders.isEmpty()) {
                msg.append(msg.length() > 0 ? ";" : "").append("迁移前环境的IP ").append(ip).append(" 仍存在于 ").append(String.join(",", holders));
            }
        }
        return msg.toString();
    }
}
